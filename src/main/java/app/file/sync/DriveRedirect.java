/*
 * Serves redirected-drive requests from a remote session by mapping server-relative paths onto a
 * local directory tree and tracking each opened path as a FileSyncTask. Tasks live in a concurrent
 * map keyed by the decimal string of a handle id that open creates. read, write2, select and the
 * static query and set methods rebuild that key from the handle they receive and act on the task's
 * localPath or altPath. A write at offset zero starts or wakes the task's transfer to the browser
 * session, and select removes and finishes a task. flush finishes whatever remains, reset also
 * drops the map and owner, and some open paths only switch the browser keyboard layout through
 * queued scripts.
 */
package app.file.sync;

import com.Logger;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.ProxyServer;
import com.selranex.socketjw.WebSocketHandler;
import com.selranex.socketjw.codec.Base64;

import app.imaging.ByteCursor;
import app.imaging.KeyboardLayout;
import app.imaging.ScanCodeTable;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * RDPDR device driver that redirects disk I/O to the browser client.
 *
 * <p>Manages open file handles, directory listings, and file-to-browser
 * streaming.</p>
 *
 * @see PrintDriver
 * @see FileSyncTask
 */
public final class DriveRedirect extends PrintDriver {

    /**
     * Copied from the constructor's clean argument; while true, setRootPath leaves the
     * description, tag and rootDir unchanged.
     */
    private boolean enabled = false;
    
    /** Parent channel for browser communication. */
    private RdpdrChannel owner = null;
    
    /** Path prefix whose remainder carries a hexadecimal keyboard locale code. */
    private String sharePrefix = "";
    
    /** Counter mixed into newly generated handle ids. */
    private int fileCounter = 0;
    
    /**
     * Local directory that createRootDir creates or replaces; set by the constructor and by
     * setRootPath.
     */
    private File rootDir = null;
    
    /** Map of open file handles: handle-id → {@link FileSyncTask}. */
    private ConcurrentHashMap<String, FileSyncTask> handles = new ConcurrentHashMap<String, FileSyncTask>();

    /**
     * One-element out-parameters for toFileTime, shared by every queryDirectory call on this
     * instance; each call zeroes them before use.
     */
    private int[] timeLow = new int[1];
    private int[] timeHigh = new int[1];
    
    /** Returns the map of open file handles for cleanup iteration. */
    @Override
    protected final Map<String, FileSyncTask> getEntries() { return handles; }

    /**
     * Finishes all pending file transfers and clears the handle map.
     */
    @Override
    public final void flush() {
        // Reads the field once so the null check and the loop use the same map, since reset later
        // sets the field to null.
        ConcurrentHashMap<String, FileSyncTask> handles = this.handles;
        if (handles != null && !handles.isEmpty()) {
     	   FileSyncTask task;
           // Each task is marked suppressRefresh before it is finished. Exceptions are swallowed
           // per task, so one failing task does not stop the others from being processed.
           for (Iterator<FileSyncTask> itr = handles.values().iterator(); itr.hasNext(); ) {
               (task = itr.next()).suppressRefresh = true;
               try
               {
                  // Unfinished tasks are finished against the owner's session, or null without an
                  // owner; tasks already finished only drop their recorded keys.
                  if (!task.finished)
                  {
                       task.finishWrite(owner == null ? null : owner.session);
                   }
                  else
             	      task.clearKeys();
             }
             catch (Exception ignored) {}
          }
          // The map is emptied after the loop, so every handle that was open becomes unknown to
          // later lookups.
          handles.clear();
      }
    }

    /** Flushes pending transfers and releases all references. */
    @Override
    public final void reset() {
        // flush runs first while owner is still set, because it passes owner.session to
        // finishWrite. After this the handle map is null, so methods that look up handles must not
        // be called on this instance again.
        flush();
        handles = null;
        owner = null;
    }

    /** Sets the root directory path unless the flag given at construction is set. */
    public final void setRootPath(String path) {
    	if (!enabled) {
    		description = path;
    		// open treats a null tag as a canonical root not yet computed and rebuilds it from the
    		// description.
    		tag = null;
    		try {
    			rootDir = new File(path);
            } catch (Exception e) {
            	Logger.log("Error in DISK: " + e.getMessage(), owner == null || owner.session == null ? null : owner.session.browser);
            }
    	}
    }
    
    /** Ensures the root temp directory exists. */
    public final void prepareRoot() {
    	createRootDir();
    }
    
    /**
     * Creates the root with its parents when missing; when the path exists as a plain file, the
     * file is deleted and a directory is made in its place. All throwables are swallowed,
     * including the one raised if rootDir is still null.
     */
    private void createRootDir()
    {
        try {
            if (!rootDir.exists()) 
            {
               rootDir.mkdirs();
            } 
            else if (!rootDir.isDirectory()) 
            {
               ChannelUtil.deleteFile(rootDir);
               rootDir.mkdirs();
            }
        } catch (Throwable t) {}
    }

    /**
     * The owner must be non-null, since its session is read here and in nearly every request.
     */
    public DriveRedirect(RdpdrChannel owner, String path, String driveName, boolean clean) {
        enabled = clean;
        this.owner = owner;
        description = path;
        tag = null;
        title = driveName;
        // Kept in step with the constant that getWidth returns.
        width = 8;

        // Builds a backslash path with the client id between two fixed words. If any link of the
        // chain is null the exception is logged and the prefix stays empty.
        try { sharePrefix = "\\send" + owner.session.clientInfo.clientId + "data"; }
        catch (Exception ex) { Logger.log(ex.getMessage(), owner.session == null ? null : owner.session.browser); }
        
        try {
            rootDir = new File(path);
        } catch (Exception e) {
        	Logger.log("Error in DISK: " + e.getMessage(), owner.session == null ? null : owner.session.browser);
        }
    }

    /** {@inheritDoc} */
	@Override
	public final int getWidth()
	{
		return 8;
	}

    
    /** Replaces all occurrences of {@code replace} in {@code s} with {@code with}. */
    public static String replaceAll(String s, String replace, String with) {
	   // Replaces left to right and resumes after the inserted text, so a replacement that
	   // contains the search text does not loop. A null or empty s, or an empty search string,
	   // returns s unchanged. Example: replaceAll("a//b", "//", "/") gives "a/b", but "a///b"
	   // gives "a//b", because the search resumes past the match just replaced.
	   if (s != null)
       {
          if (s.length() > 0 && replace.length() > 0) {
             int start = 0;
             int i;
             while ((i = s.indexOf(replace, start)) != -1 )
             {
                 s = s.substring(0, i) + with + s.substring(i + replace.length());
                 start = i + with.length();
             }
          }
   	    }
        return s;
    }

	/**
	 * Opens a file or directory on the redirected drive.
	 *
	 * <p>Translates the RDP server-relative path to a local filesystem path
	 * under the redirect root, validates it against path traversal attempts,
	 * applies create/open disposition flags, and allocates a {@link FileSyncTask}
	 * wrapper for the handle. A path starting with the locale prefix only
	 * switches the browser's keyboard layout.</p>
	 *
	 * @param deviceId     index of the target device in the channel's device table
	 * @param deviceMask   desired access mask
	 * @param requestFlags further request flags; only a zero value is distinguished
	 * @param cho          create disposition
	 * @param sr           create options
	 * @param path         RDP-relative path (backslash-separated)
	 * @param handle       output: allocated handle ID
	 * @return NTSTATUS code
	 */
	@Override
	public final int open(int deviceId, int deviceMask, int requestFlags, int cho, int sr, String path, int[] handle)
	{
        // Runs on every open so a root directory removed between requests is recreated first.
        createRootDir();
        if (path.startsWith(sharePrefix))
        {
        	// The text after the prefix is read as hexadecimal and looked up in the locale table;
        	// non-hex text throws and is swallowed below. Example: a remainder of "1a" decodes to
        	// 26 before the lookup.
        	String loc = path.substring(sharePrefix.length());
        	try
        	{
        		loc = ScanCodeTable.localeByCode.get(Long.decode("0x" + loc));
        		KeyboardLayout layout = null;
        		try
        		{
        		   layout = WebSocketHandler.localeCache.get(loc);
        		}
        		catch (Exception curEx) {}
        		if (loc != null && loc.length() > 0 && layout != null)
           	    {
        			String script = "W.actLangList(\"" + loc + "\");";
        			String descr = layout.getDescription();
        			boolean newKeys = false;
        			// The check and the append happen under scriptLock so concurrent opens for the
        			// same locale queue the scan-code setup only once.
        			synchronized ( owner.session.scriptLock )
            		{
        				if (owner.session.pendingScript.indexOf(script) == -1 && // only set up keys the first time this locale is selected
            					descr != null && descr.length() > 0)
    	      			{
    	      				// Base64 of the UTF-8 bytes keeps the description inside a
    	      				// double-quoted script string; if encoding fails the raw description
    	      				// is used.
    	      				try { descr = Base64.encode(descr.getBytes("UTF-8")); } catch (Exception ee1) {}
    	      				// The scan-code script is placed before the activation script so the
    	      				// keys exist when the locale is activated.
    	      				script = "W.setScanCodes(\"" + descr + "\", \"" +  loc + "\");" + script;
    	      				owner.session.pendingScript += script;
    	      				newKeys = true;
    	   			    }
        			}
        			// When the setup was queued earlier, only the key-set activation is sent to
        			// the browser.
        			if (!newKeys)
        				script = "";
        			owner.session.currentLocale = loc;
                	owner.session.browser.runScript(script + "W.actKeySet(\"" + loc + "\");", false);
           	    }
        	}
        	catch (Exception eplus) {}
        	// This branch returns the same negative status whether or not the locale switch
        	// worked, so no handle is ever created for such a path.
        	return -1073741790;
        }
        // With the drive disabled, only paths of at most one character, such as the bare root, can
        // still be opened.
        if (!owner.session.driveEnabled && path.length() > 1)
        	return -1073741790;
        // The absolute access mask is later tested bit by bit and stored in lastSize.
        // Integer.MIN_VALUE is the one mask abs leaves negative; widened to long it sets the high
        // bits the dialect step tests.
        long millis = Math.abs(deviceMask);
		// Example: "\\dir\\\\f.txt\\" becomes "/dir//f.txt/", then "/dir/f.txt/", and the trailing
		// slash is cut below to give "/dir/f.txt".
		path = replaceAll(replaceAll(path, "\\", "/"), "//", "/");
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        if (path.length() > 0)
        {
        	// Names holding wildcard, colon, pipe, angle-bracket or quote characters are refused
        	// with a zero handle.
        	if (path.indexOf("*") >= 0  
        			|| path.indexOf(":") >= 0
        			|| path.indexOf("?") >= 0
        			|| path.indexOf("|") >= 0
        			|| path.indexOf("<") >= 0
        			|| path.indexOf(">") >= 0 
                    || path.indexOf("\"") >= 0)
                {
                	handle[0] = 0;
                    return -1073741809;
                }
            // A leading slash lets the path be appended directly to the root.
            if (!path.startsWith("/"))
            	path = "/" + path;
        }
        String rootSlashed;
        // The device's tag caches the canonical root and extra caches its slash form, so the
        // canonicalization below runs once per device until tag is cleared.
        String mf = owner.devices[deviceId].tag;
        if (mf == null)
        {
        	// The Java literal "\\\\" is two backslashes, so doubled backslashes collapse to one.
        	mf = replaceAll(replaceAll(owner.devices[deviceId].description, "//", "/"), "\\\\", "\\");
    		try
        	{
    			// If canonicalization fails, ".." segments next to a separator are overwritten
    			// with spaces so they no longer step upward.
    			mf = new File(mf).getCanonicalPath();
        	}
        	catch (Exception eCanon)
        	{
        		if (mf.lastIndexOf("::")>=0 || mf.indexOf("..\\") >= 0 || mf.indexOf("../") >= 0 || 
        				mf.indexOf("\\..") >= 0 || mf.indexOf("/..") >= 0)
        			mf = replaceAll(replaceAll(replaceAll(replaceAll(mf, "..\\", "  \\"), "/..", "/  "), "\\..", "\\  "), "../", "  /");
        	}
    		owner.devices[deviceId].tag = mf;
    		rootSlashed = replaceAll(mf, "\\", "/");
    		owner.devices[deviceId].extra = rootSlashed;
        }
        else
        	rootSlashed = owner.devices[deviceId].extra;
        // The joined path must canonicalize to the root itself or to something beneath root plus
        // separator. The separator stops a sibling such as "/srvX" from matching root "/srv".
        // Example: root "/srv/share" with path "/../etc" canonicalizes to "/srv/etc" and is
        // refused.
        String badName = mf;
        String fn = mf + path;
        File file = new File(fn);
        if (path.length() > 0)
        {
        	try
        	{
        		String canonical = file.getCanonicalPath();
        	    if (!canonical.equals(badName)
        	    		&& !canonical.startsWith(badName.endsWith(File.separator) ? badName : badName + File.separator))
        	    {
            	    return -1073741790;
        	    }
        	}
        	catch (Exception eCanon)
        	{
        	    Logger.log(eCanon.getMessage() + " file canonic error: " + path + "\r\n", owner == null || owner.session == null ? null : owner.session.browser);
        	    return -1073741790;
        	}
        }
        else
        {
        	// An empty path addresses the root itself: a plain file there is deleted and replaced
        	// by a directory, and any failure returns a negative status.
        	if (file.exists() && !file.isDirectory())
        	{
                try
                {
                	file.delete();
                    if (file.exists())
                	    return -1073741790;
                }
                catch (Exception ee4) { return -1073741790; }
        	}
        	if (!file.exists())
        	{
                try
                {
                    file.mkdirs();
			    }
			    catch (SecurityException e0){ Logger.log(e0); return -1073741790; }
			    catch (Exception e00){ Logger.log(e00); return -1073741790; }
        	    if (!file.exists())
        	    {
        		    return -1073741790;
        	    }
        	}
        }
        // cd collects bits that checkAttributes acts on: 0x40 creates a missing file, 0x40 with
        // 0x80 fails if the file exists, and 0x200 fails if it is missing. With cd left at 0,
        // checkAttributes requires the file to exist already.
        int cd = 0;
        String dirPath = "";
        int state = 0;
        switch (cho) {
			// Disposition 2 sets 0x40|0x80 (192): create, but fail on an existing file.
			case 2 :
				state = 1;
				cd = 192;
				break;
			// Disposition 3 creates when missing; an existing regular file gets state 2 only when
			// sr has a bit of 0x60 and the mask a bit of 0x1100.
			case 3 :
				cd = 64;
				if ((sr & 0x60) != 0 && (deviceMask & 0x1100) != 0)
				{
					if (file.exists() && !file.isDirectory())
						state = 2;
				}
				break;
			// Disposition 4 sets 0x200 (512): the file must already exist.
			case 4 :
				cd = 512;
				state = 1;
				break;
			// Disposition 5 empties or deletes what is there, then creates an empty file; creation
			// errors are ignored here and caught by checkAttributes.
			case 5 :
				if (file.exists())
				{
					state = 1;
					deleteTree(file, path);
				}
				// create if does not exist
				try
				{
					if (!file.exists())
					   file.createNewFile();
				}
				catch (Exception ee3){}				
				cd = 64;
				break;
			default :
				break;
		}
        // An existing directory is refused when sr has 0x40; otherwise bit 1 is forced on so it
        // takes the directory branch.
        if (file.exists() && file.isDirectory()) 
        {
        	if ((sr & 0x40) != 0)
                return -1073741638;
        	sr |= 1;
	    }
	    // In the directory branch a set 0x40 creates the directory and asks the browser to
	    // refresh. dirPath becomes the listing root that queryDirectory reads from remoteName.
	    if ((sr & 1) != 0) 
	    {
	    	if ((cd & 0x40) != 0) {
            	try 
            	{
			        file.mkdirs();
	            	try 
	            	{ 
	   			        if (file.exists())
	   				    owner.session.jsChannel.execute("W.FileDeleteRefresh();");
	   			    } catch (Exception ej) {}
			    }
			    catch (SecurityException e1){ Logger.log(e1); return -1073741790; }
			    catch (Exception e1){ Logger.log(e1); return -1073741790; }
			}
	    	dirPath = fn;
	    	if (!file.exists())
	    		return -1073741809;
	    }
	    else 
        {
	    	int dialect;
	    	// Picks the extra check bits: bit 2 when the mask has 0x10000000, or has both
	    	// 0x40000000 and a bit above 31; bit 1 when it has 0x40000000 with no high bits;
	    	// otherwise none. checkAttributes refuses a directory when either bit is set. Example:
	    	// mask 0x40000000 gives cd|1, and 0x10000000 gives cd|2.
	    	if ((millis & 0x10000000L) == 0L && ((millis & ~0x7fffffffL) == 0L || (millis & 0x40000000L) == 0L))
	    	{
	    		if ((millis & 0x40000000L) != 0L && (millis & ~0x7fffffffL) == 0L)
	    			dialect = cd | 1;
	    		else
	    			dialect = cd;
	    	}
	    	else
	    		dialect = cd | 2;
            int ret = checkAttributes(file, dialect);
            if (ret != 0) {
            	handle[0] = 0;
            	return ret;
            }
        }
        // Directories start as finished, so select and flush only clear their keys instead of
        // finishing a transfer.
        FileSyncTask tt = new FileSyncTask();
    	if (file.isDirectory())
    		tt.finished = true;
    	else
    	{
       	   boolean noKeep = owner == null || owner.session == null ? false : owner.session.keepNames;
           tt.useAltPath = noKeep;
       	}
        tt.remoteName = dirPath;
        // timeout keeps the device index for rename, index keeps sr, and lastSize keeps the
        // absolute mask that the delete request tests against 0x1100.
        tt.timeout = deviceId;
        tt.index = sr;
        tt.lastSize = millis;
        tt.localPath = fn;
        // The running flag is claimed under the task's lock so altPath is derived only once.
        if (tt.useAltPath)
		{
        	if (!tt.running)
        	{
        		boolean claimed = false;
				synchronized (tt)
			  	{
					if (!tt.running)
					{
						tt.running = true;
						claimed = true;
					}
				}
				if (claimed)
				{
					String sep = ProxyServer.fileSeparator;
					int locSep;
					// After normalizing to the platform separator, altPath puts the file name one
					// level up, in the grandparent directory, with a fresh tab id appended.
					// Example: "/r/d/a.txt" with "/" gives "/r/a.txt" followed by the id.
					String altName = replaceAll(replaceAll(replaceAll(replaceAll(fn, "//", "/"), "\\\\", "\\"), "\\", sep), "/", sep);
	    		    if ((locSep = altName.lastIndexOf(sep)) >= 0)
	    		    {
	    			    String allName = altName.substring(locSep + 1);
	    			    String parentPath = altName.substring(0, locSep);
	    			    if ((locSep = parentPath.lastIndexOf(sep)) >= 0)
					    {
                            tt.altPath = parentPath.substring(0, locSep + 1) + allName + WebSocketHandler.nextTabId();
					    }
					}
					// With no grandparent directory, the normalized full path is used as it is.
					if (tt.altPath.length() <= 0)
						tt.altPath = altName;
				}
        	}
		}
		else
			tt.altPath = fn;
		tt.displayName = rootSlashed;
		tt.sizeInfo = new FileSizes();
		tt.cancelled = false;
		tt.serverPath = path;
		// State is overwritten only when the disposition set one.
		if (state > 0)
			tt.state = state;
		// Flags a plain file created under disposition 5 when requestFlags is zero, the mask lacks
		// 0x400, sr lacks bits 1 and 4, and direct creation is enabled.
		if (cho == 5 && requestFlags == 0 && (sr & 1) == 0 &&
				(deviceMask & 0x400) == 0 && (sr & 4) == 0 &&
				ProxyServer.directCreate)
			tt.failCount = 1;
		// derive a unique handle id from the file's hash and a running counter
		int x = file.hashCode();
		// The counter wraps back to 1 before reaching Integer.MAX_VALUE.
		if (++this.fileCounter >= Integer.MAX_VALUE)
			this.fileCounter = 1;
		if (x + this.fileCounter >= Integer.MAX_VALUE)
			x = x + 1;
		else
		    x += this.fileCounter;
		// Ids are kept nonzero and clear of the top 1000 values by restarting at a fixed negative
		// base. putIfAbsent then steps upward past taken ids, so each id maps to exactly one task.
		// Example: hash 100 with counter 1 gives 101, or 102 if "101" is taken.
		if (x == 0 || x + 1000 >= Integer.MAX_VALUE)
			x = -2147483638;
		while (handles.putIfAbsent("" + x, tt) != null) {
			x++;
			if (x + 1000 >= Integer.MAX_VALUE || x == 0)
				x = -2147483638;
		}
		// The caller receives the int id; every other method rebuilds the map key from it as a
		// decimal string.
		tt.pending = x;
		handle[0] = x;
	    return 0;
	}

	@Override
	public final int select(int handle) {
        FileSyncTask file = handles.remove("" + handle);
        if (file != null) 
        {
           synchronized(file) { file.cancelled = false; }
           if (!file.finished)
           {
        	    file.finishWrite(owner == null ? null : owner.session);
           }
           else
        	   file.clearKeys();
        }
        return 0;
	}

	/**
	 * len is the handle, and deviceId selects the reply layout. Attributes are 16 for a directory
	 * and 2 for hidden; 128 is used when neither applies, and 1 is added when the file is readable
	 * but not writable. Example: a read-only plain file reports 128|1 = 129.
	 */
	public static int queryInformation(int len, int deviceId, ByteCursor cursor, RdpdrChannel channel, PrintDriver parent) {
        int file_parm = len;
        int ret = 0;
        FileSyncTask file = null;
        if (parent instanceof DriveRedirect)
        	file = ((DriveRedirect) parent).handles.get("" + file_parm);
		File f = file == null ? null : new File(file.localPath);
		if (f == null) 
			return -1073741790;
        int attr = f.isDirectory() ? 16 : 0;
	    attr |= f.isHidden() ? 2 : 0;
	    if (attr == 0) 
	    {
		    attr = 128;
	    }
	    if (f.canRead() && !f.canWrite()) 
	    {
		    attr |= 1;
	    }
		switch (deviceId) 
		{
		    // The modification time fills four time slots in a row, followed by the attributes.
		    case 4 :
		 	    // Local arrays keep this static method from sharing the instance's time buffers.
		 	    int[] timeLow = new int[1];
			    int[] timeHigh = new int[1];
			    long llTime = f.lastModified();
			    toFileTime(llTime, timeHigh, timeLow);
		        cursor.writeIntLE(timeLow[0]);
	            cursor.writeIntLE(timeHigh[0]);
	            cursor.writeIntLE(timeLow[0]);
	            cursor.writeIntLE(timeHigh[0]);
	            cursor.writeIntLE(timeLow[0]);
	            cursor.writeIntLE(timeHigh[0]);
	            cursor.writeIntLE(timeLow[0]);
	            cursor.writeIntLE(timeHigh[0]);
	            cursor.writeIntLE(attr);
			    break;
			// Length is written as both allocation and end of file, then a link count of 1, a zero
			// byte and a directory flag.
			case 5 :
				cursor.writeLongLE(f.length()); //allocated 		
				cursor.writeLongLE(f.length()); //end of file
				cursor.writeIntLE(1); //num of links
				cursor.writeByte(0);
				cursor.writeByte(f.isDirectory() ? 1 : 0);
		        break;
			// Layout 35 writes the attributes followed by a zero word.
			case 35 :
				cursor.writeIntLE(attr);
				cursor.writeIntLE(0);
	        	break;
			default :
				ret = -1073741811;
				break;
		}
   	    return ret;
	}

	/**
	 * Accepted only for DriveRedirect parents. An unknown handle gets a placeholder task that the
	 * reply does not use, since every answer is built from fixed values and names rather than read
	 * from disk.
	 */
	public static int queryVolumeInformation(int len, int deviceId, ByteCursor cursor, RdpdrChannel channel, PrintDriver parent) {
		FileNames nms = new FileNames();
        int file_parm = len;
        FileSyncTask file = null;
        if (parent instanceof DriveRedirect)
        {
        	file = ((DriveRedirect) parent).handles.get("" + file_parm);
		    if (file == null) 
		    {
		       file = new FileSyncTask();
               boolean noKeep = channel.session == null ? false : channel.session.keepNames;
               file.useAltPath = noKeep;
		    } 
		    nms.shortName = "WEBDRIVE";
		    nms.fullPath = "RDPFS";
		}
		else
			return -1073741811;
		switch (deviceId) {
		// Writes a zero creation time and a fixed serial, then the label length in bytes (16 for
		// "WEBDRIVE"), a zero byte and the label.
		case 1 :
			cursor.writeIntLE(0); //create time low			
			cursor.writeIntLE(0); //create time high
			cursor.writeIntLE(270880); // serial
			cursor.writeIntLE(2 * nms.shortName.length()); //len
			cursor.writeByte(0);
			cursor.writeWideStringZ( nms.shortName, 2 * nms.shortName.length() - 2 );
			break;
		case 2 :
		case 4 :
		case 6 :
		case 7 :
			cursor.writeIntLE(4277312); // size
			cursor.writeIntLE(0); //hi
			cursor.writeIntLE(846342); // free
			cursor.writeIntLE(0); //hi			
			cursor.writeIntLE(846342); // free
			cursor.writeIntLE(0); //hi
			cursor.writeIntLE(40); //sec per all
			cursor.writeIntLE(512); //bps
			break;
		case 3 :
			cursor.writeIntLE(4277312); // size
			cursor.writeIntLE(0); //hi
			cursor.writeIntLE(846342); // free
			cursor.writeIntLE(0); //hi
			cursor.writeIntLE(40); //sec per all
			cursor.writeIntLE(512); //bps
			break;
		// Writes two fixed words, then the name's byte length (10 for "RDPFS") and the name.
		case 5 :
			cursor.writeIntLE(3);
			cursor.writeIntLE(255);
			cursor.writeIntLE(2 * nms.fullPath.length()); //len
			cursor.writeWideStringZ( nms.fullPath, 2 * nms.fullPath.length() - 2);
			break;
		default :
			return -1073741811;
		}
		return 0;
	}		

	/**
	 * len is the handle, and deviceId selects which change to apply; the cursor is positioned at
	 * the request's input data.
	 */
	public static int setInformation(int len, int deviceId, ByteCursor cursor, RdpdrChannel channel, PrintDriver parent) {
		int file_parm = len;
		int[] t1 = new int[1];
		int[] t2 = new int[1];
        FileSyncTask file = null;
        if (parent instanceof DriveRedirect)
            file = ((DriveRedirect) parent).handles.get("" + file_parm);

		switch (deviceId) 
		{
			case 4 :
			{
				long c1 = 0l;
				long a1 = 0l;
				long w1 = 0l;
				long h1 = 0l;
				// Skips 28 bytes, then reads four 64-bit times as low and high halves; a pair of
				// zeros leaves that time at 0.
				cursor.advance(4);
				cursor.advance(24);
				t1[0] = cursor.readIntLE();
				t2[0] = cursor.readIntLE();
				if (t1[0] != 0 || t2[0] != 0)
				   c1 = fromFileTime(t2, t1);
				t1[0] = cursor.readIntLE();
				t2[0] = cursor.readIntLE();
				if (t1[0] != 0 || t2[0] != 0)
				    a1 = fromFileTime(t2, t1);
				t1[0] = cursor.readIntLE();
				t2[0] = cursor.readIntLE();
				if (t1[0] != 0 || t2[0] != 0)
				   w1 = fromFileTime(t2, t1);
				t1[0] = cursor.readIntLE();
				t2[0] = cursor.readIntLE();
				if (t1[0] != 0 || t2[0] != 0)
                   h1 = fromFileTime(t2, t1);
                // If only the write time is given, it is used. Otherwise the smaller of write and
                // change time is taken when both are positive, else whichever is positive or the
                // change time, then raised
                // to the creation time if below it. Example: write 2000, change 3000 and creation
                // 2500 give 2500.
                long pp = 0l;
                if (a1 < 1l && h1 < 1l && c1 < 1l)
                	pp = w1;
                else
                {
                   if (w1 <= 0l || h1 <= 0l)
                       pp = w1 > 0 ? w1 : h1;
                   else
                	   pp = w1 < h1 ? w1 : h1;
                   if (pp < c1)
                	   pp = c1;
                }
				File fz = resolveFile(file, file_parm, parent);
				if (fz == null)
            	   return -1073741790;
				// noTime is true only when all four times were zero, and that is also required
				// before the hidden and read-only bits are applied.
				boolean noTime = c1 == 0l && a1 == 0l && w1 == 0l && h1 == 0l;
				if ((!noTime) && fz.exists())
				    try { fz.setLastModified(pp); } catch (SecurityException ee) {}
				try
				{
					long attr = cursor.readIntLE();
		      	    boolean aHidden = (attr & 2) != 0;
		      	    boolean noHidden = noTime && (attr & 0x80) != 0;
		      	    if (noHidden && file != null)
		      	    {
		      	    	if (fz.exists() && ProxyServer.javaVersionNumber > 1.6)
		 		        {
                            // Applied through reflection, and only on Java versions above 1.6,
                            // with the read-only (1), hidden (2) and 0x20 bits of the attribute
                            // word.
                            Class.forName("org.jalnelin.FilePermissions").getMethod("setReadHidden", new Class[] {File.class, boolean[].class}). invoke(null, fz, 
                        			new boolean[] { (attr & 1) != 0, aHidden, (attr & 0x20) != 0 });
		 		        }
		      	    }
			    }
			    catch (Exception ec1) {}
		  		return 0;
			}
			case 10 :
			{
				// Skips 30 bytes and reads the new name's length in bytes, which must be 2 to 511.
				// Example: 20 bytes give a 10-character buffer.
				cursor.advance(4);
				cursor.advance(26);
		        int strLen = cursor.readIntLE();
                if (strLen <= 0 || strLen / 2 >= 256)
                	return -1073741811;
                char[] ch = new char[strLen / 2];
				RdpdrChannel.readUnicodeString(cursor, ch, strLen);
                String fileNew = new String(ch).trim();
                fileNew = replaceAll(replaceAll(fileNew, "\\", "/"), "//", "/");
                if (fileNew.endsWith("/"))
                    fileNew = fileNew.substring(0, fileNew.length() - 1);
                // Refuses an unknown handle, a handle on the root, an empty or "/" target,
                // reserved characters and ".." segments at the start, the end or in between.
                if (file == null || file.serverPath.length() <= 0 || fileNew.length() <= 0 || fileNew.equals("/") || 
                		fileNew.indexOf(":") >= 0 || fileNew.indexOf("*") >= 0 || fileNew.indexOf("/../") >= 0 || fileNew.indexOf("?") >= 0 || 
                		fileNew.indexOf("|") >= 0 || fileNew.indexOf("<") >= 0 || fileNew.indexOf(">") >= 0 || fileNew.indexOf("\"") >= 0 ||
                		fileNew.startsWith("../") || fileNew.endsWith("/.."))
                	return -1073741790;
        	    if (!fileNew.startsWith("/"))
        	    	fileNew = "/" + fileNew;
                try
                {
                    // Uses the same cached canonical root as open, indexed by the device number
                    // that open stored in timeout.
                    String mf = channel.devices[file.timeout].tag;
                    if (mf == null)
                    {
                       mf = replaceAll(replaceAll(channel.devices[file.timeout].description, "//", "/"), "\\\\", "\\");
                   		try
                       	{
                    	   mf = new File(mf).getCanonicalPath();
                       	}
                       	catch (Exception eCanon)
                       	{
                           if (mf.lastIndexOf("::")>=0 || mf.indexOf("..\\") >= 0 || mf.indexOf("../") >= 0 || 
                     				mf.indexOf("\\..") >= 0 || mf.indexOf("/..") >= 0)
                     			mf = replaceAll(replaceAll(replaceAll(replaceAll(mf, "..\\", "  \\"), "/..", "/  "), "\\..", "\\  "), "../", "  /");
                       	}
                       channel.devices[file.timeout].tag = mf;
                       channel.devices[file.timeout].extra = replaceAll(mf, "\\", "/");
                    }
                    String badName = mf;
                    mf = mf + fileNew;
		    		File f = new File(mf);
		    		try
		    		{
		    			String canonical = f.getCanonicalPath();
		    		    // The same containment test as in open, applied to the new name.
		    		    if (!canonical.equals(badName)
		    		    		&& !canonical.startsWith(badName.endsWith(File.separator) ? badName : badName + File.separator))
		    		    {
		        		    return -1073741790;
		    		    }
		    		}
		    		catch (Exception eZ1)
		    		{
		    			Logger.log("File canonic error 2: " + fileNew + "\r\n", channel.session == null ? null : channel.session.browser);
		    			return -1073741790;
		    		}
                    File old = resolveFile(file, file_parm, parent);
		    		if (old != null && old.exists())
		    		{
		                // An existing regular-file target is deleted first unless the handle is
		                // marked finished, as open marks directories. An existing directory target
		                // is kept and refused unless the handle is finished.
		                if (f.exists()) 
	                	{
		                    if (!f.isDirectory()) 
		                    {
			                    if (file.finished)
			                    	return -1073741790;
		                        deleteTree(f, fileNew);
			                    if (f.exists())
			                    {
			            		    Logger.log("RDP-HTML5 target to rename still exists: " + f.getName(), channel.session == null ? null : channel.session.browser);
                            	    return -1073741790;
			                    }
		            	    }
				    		else   // target exists and is a directory
				    		{
	        			        if (!file.finished)
			                    	return -1073741790;
							}
		        		}
                       	String[] renameTo = null;
                        try
						{
                        	// Candidate for a temp-file notice: a non-directory renamed within its
                        	// own parent while temp-file renaming is enabled.
                        	if (!old.isDirectory() && ProxyServer.renameTempFiles)
                       	    {
                        	    if (old.getParent().equals(f.getParent()))
       					           renameTo = new String[] { old.getName(), f.getName() };
						    }
					    }
					    catch (Exception ex) {}
                        Exception exc = ChannelUtil.moveFile(old, f);
                       	if (f.exists()&& exc == null)
		        		{
		                	// Paths are updated under the task's lock. remoteName changes only for
		                	// finished tasks and altPath only when no separate alternate path is
		                	// used.
		                	synchronized (file)
		                	{
		                		if (file.finished)
		                	         file.remoteName = mf;
					            file.localPath = mf;
				                if (!file.useAltPath)
				            	    file.altPath = mf;
						        file.serverPath = fileNew;
			    		    }
                        	if (renameTo != null)
                        	{
                        		// The notice is kept only when the old name is longer than four
                        		// characters and ends in ".tmp", and the new name neither ends in
                        		// ".tmp" nor starts with "~$".
                        		if (!(renameTo[0].length() > 4 && renameTo[0].toLowerCase().endsWith(".tmp") &&
                        		          !renameTo[1].toLowerCase().endsWith(".tmp") && (!renameTo[1].startsWith("~$"))))
                        			renameTo = null;
                            }
                       	    if (renameTo != null)
                       	    {
                       	    	// Strips ".tmp" and the new extension, then drops the notice when
                       	    	// either stem starts with the other. Example: "x91.tmp" to
                       	    	// "report.txt" compares "x91" and "report" and notifies, while
                       	    	// "report.tmp" to "report.txt" does not.
                       	    	renameTo[0] = renameTo[0].substring(0, renameTo[0].length() - 4);
                       	    	int dot;
                      			if ((dot = renameTo[1].lastIndexOf(".")) >= 0)
                      				renameTo[1] = renameTo[1].substring(0, dot);
                       	    	if (renameTo[0].startsWith(renameTo[1]) || renameTo[1].startsWith(renameTo[0]))
                       	    		renameTo = null;
                       	    }
                       	    try
                       	    {
                            	if (renameTo != null)
                            	{
	              	               // Only a non-empty, visible and readable target is announced,
	              	               // with its path sent as Base64 of the UTF-8 text without
	              	               // leading slashes.
	              	               if (f.exists() && f.length() >= 1l && (!f.isHidden()) && f.canRead())
	          		               {
			                           String renTo1 = fileNew;
			                           boolean isStore = fileNew.indexOf("/desktopdirectstore/") >= 0;
			                           // Outside legacy refresh, store paths get a unique "{id}"
			                           // suffix and go through the download script instead of a
			                           // file refresh.
			                           if (isStore && channel.session != null && !channel.session.legacyRefresh)
		                                  renTo1 = renTo1 + "{" + FileSyncTask.nextId() + "}";
			                           boolean noOpen = false;
			                           // noOpen is set from an "/openonclient/" path segment and
			                           // is forced off when opening on the client is disabled.
			                           if (!isStore || channel.session != null && channel.session.legacyRefresh)
			                        	   noOpen = fileNew.indexOf("/openonclient/") >= 0;
	           	                       if (!ProxyServer.openOnClientEnabled)
	           	                    	   noOpen = false;
			                           while (renTo1.startsWith("/"))
			         	                   renTo1 = renTo1.substring(1);
				                       renTo1 = Base64.encode(renTo1.getBytes("UTF-8"));
					                   if (channel.session != null && channel.session.jsChannel != null)
					                   {
			                               if (channel.session.legacyRefresh || (!isStore))
				                    	   	  channel.session.jsChannel.execute("W.NewFileRefresh(\"" + renTo1 + "\", " + noOpen + ");");
			                               else
			                           	      channel.session.jsChannel.execute(FilePrinter.downloadPrintScript(renTo1));
					                   }
					                   else
					                	   renameTo = null;
                           	        }
                           	    	else
                           	    		renameTo = null;
                           	    }
                            }
                       	    catch (Exception ebNew) 
                       	    {
                       	    	renameTo = null;
      	        	        }
                            // Without a notice, the browser is told to refresh its listing
                            // instead.
                            if (renameTo == null)
                            {
                    		   try { channel.session.jsChannel.execute("W.FileDeleteRefresh();"); } catch (Exception em){}
                            }
		        		}
		    		    if (exc != null || (!f.exists()))
        	            {
		    			    Logger.log("RDP-HTML5 rename failure: " + old.getName() + " > " + fileNew + (exc == null ? "" : exc.getMessage()), channel.session == null ? null : channel.session.browser);
                    	    return -1073741790;
		    	        }
		    		    // A successful rename leaves the switch and returns 0; a missing source
		    		    // falls through to the status below.
		    		    break;
		            }
		    		return -1073741790;
                } 
                catch (SecurityException ex) { return -1073741790; }
			}
		    case 13 :
		    {
    		    // Deletes when the request value is positive or the open mask held a bit of
    		    // 0x1100; otherwise nothing happens and 0 is returned. Example: a value of 0 with
    		    // mask 0x100 still deletes.
    		    int u = cursor.readIntLE();
    		    if (file == null)
                	return -1073741790;
                if (u > 0 || (file.lastSize & 0x1100L) > 0) 
                {
	                synchronized (file)
	                {   file.cancelled = true;
	                }
			        File fz = resolveFile(file, file_parm, parent);
			        if (fz == null)
	            	   return -1073741790;
		            if (fz.exists())
		            {
		        	   deleteTree(fz, file.serverPath);
		            }
				    try { channel.session.jsChannel.execute("W.FileDeleteRefresh();");} catch (Exception ef){}
				    return 0; 
	            }
                break;
		    }
			case 19 :
			case 20 :
				// Skips 28 bytes, then reads an 8-byte size when at least 8 bytes remain, or else
				// an unsigned 4-byte one. Example: four 0xFF bytes give 4294967295.
				cursor.advance(28);
				try
				{
                  long noEOF = 0l;
    			  if (cursor.getSize() - cursor.getPosition() > 7)
	    		     noEOF = cursor.readLongLE();
	    		  else
		             noEOF = cursor.readIntLE() & 0xFFFFFFFFL;
                  if (file != null && noEOF > -1)
                  {
			         file.truncateFile(noEOF, channel.session);
                  }
			    }
			    catch (Exception err) {}
			    break;
		    default :
		    	return -1073741811;
		}
		return 0;
	}

	/**
	 * Layouts 1, 2 and 3 share one matching step and differ only in the entry they write. A
	 * non-empty path restarts the listing with a new pattern, while an empty path continues with
	 * the stored label. Names already returned are recorded as keys, so each call returns the next
	 * unreturned match and ends with a negative status. Matching is case-insensitive and accepts
	 * either an exact name or a lone "*". Example: "\\dir\\*" lists each entry once over
	 * successive calls.
	 */
	public static int queryDirectory(int len, int deviceId, String path, ByteCursor cursor, RdpdrChannel channel, PrintDriver parent) {
        int file_parm = len;
		int attr = 0;
		// The instance buffers are reused to avoid allocating them on every listed entry.
		int[] timeLow = ((DriveRedirect) parent).timeLow;
		int[] timeHigh = ((DriveRedirect) parent).timeHigh;
		timeLow[0] = 0;
		timeHigh[0] = 0;
        String mf = "";
        String shortName = "";
        FileSyncTask file = null;
        if (parent instanceof DriveRedirect)
            file = ((DriveRedirect) parent).handles.get("" + file_parm);
        if (file == null)
        {
        	return -1073741811;
        }
		String fName = file.remoteName;
		String mfBegin = file.localPath;
		switch (deviceId) 
		{
			case 1 :
				if (!channel.session.driveEnabled)
					   return -2147483642;  
				if (path == null)
					return -2147483642;
				if (path.length() > 0)
				{
				   path = replaceAll(path, "\\", "/"); // a new pattern restarts the listing
                   // The label keeps the original case and only the last path segment; the
                   // comparison uses its lower-case form.
                   file.label = path.substring(path.lastIndexOf('/') + 1);
                   path = file.label.toLowerCase();
                   file.clearKeys();
				}
				else
				    path = file.label.toLowerCase();
				boolean found = false;
				boolean aster = path.equals("*");
                if (channel.session.denyWildcard && aster)
                    return -2147483642;
				File ff = new File(fName);
				if (!ff.isDirectory())
					return -2147483642;
	     	    String[] files = null;
				try
	     	    {
					files = ff.list();
	     	    }
	     	    catch (Exception ez) { Logger.log(ez); return -2147483642; }
				if (files == null)
					return -2147483642;
				for (int yy = 0; yy < files.length; yy++)
				{
				   if ((!aster) && !files[yy].toLowerCase().equals(path))
					   continue;
				   if (file.hasKey(files[yy]))
					   continue;
				   shortName = files[yy];
				   // Only one name is appended, because the loop breaks right after the first
				   // unreturned match.
				   mfBegin = mfBegin + ProxyServer.fileSeparator + shortName;
				   mf = mfBegin;
				   found = true;
				   file.addKey(shortName);
				   break;
		        }
                if (!found)
		         return -2147483642;

		        File e = new File(mf);
				// An entry that vanishes between listing and stat writes a single zero byte and
				// returns a negative status.
				if (!e.exists()) {
					cursor.writeByte(0);
		            return -1073741809;
			    }
                attr = e.isDirectory() ? 16 : 0;
                if (e.canRead() && !e.canWrite())
                	attr |= 1;
                attr |= e.isHidden() ? 2 : 0;
                if (attr == 0)
                    attr |= 0x80;
	    	    // Entry layout: two zero words, the modification time in four slots, the size
	    	    // twice, the attributes, the name's byte length including a terminator (12 for
	    	    // "a.txt"), then the name.
	    	    cursor.writeIntLE(0);
	    	    cursor.writeIntLE(0);
	    	    toFileTime(e.lastModified(), timeHigh, timeLow);
	    	    cursor.writeIntLE(timeLow[0]);
	    	    cursor.writeIntLE(timeHigh[0]);
	    	    toFileTime(e.lastModified(), timeHigh, timeLow);
	    	    cursor.writeIntLE(timeLow[0]);
	    	    cursor.writeIntLE(timeHigh[0]);
	    	    toFileTime(e.lastModified(), timeHigh, timeLow);
	    	    cursor.writeIntLE(timeLow[0]);
	    	    cursor.writeIntLE(timeHigh[0]);
	    	    toFileTime(e.lastModified(), timeHigh, timeLow);
	    	    cursor.writeIntLE(timeLow[0]);
	    	    cursor.writeIntLE(timeHigh[0]);
	    	    cursor.writeLongLE(e.length());
	    	    cursor.writeLongLE(e.length());
			    cursor.writeIntLE(attr);
	    	    cursor.writeIntLE(2 * shortName.length() + 2);
	    	    cursor.writeWideStringZ(shortName, 2 * shortName.length());
				break;
			case 2 :
	    	    if (!channel.session.driveEnabled)
					   return -2147483642;  
	    	    if (path == null)
			     return -2147483642;
				if (path.length() > 0)
				{
				   path = replaceAll(path, "\\", "/"); // a new pattern restarts the listing
	               file.label = path.substring(path.lastIndexOf('/') + 1);
	               path = file.label.toLowerCase();
	               file.clearKeys();
				}
				else
				    path = file.label.toLowerCase();
				found = false;
				aster = path.equals("*");
                if (channel.session.denyWildcard && aster)
                    return -2147483642;
				ff = new File(fName);
				if (!ff.isDirectory())
					return -2147483642;
	     	    files = null;
				try 
	     	    {
					files = ff.list();
	     	    }
	     	    catch (Exception ez) { Logger.log(ez); return -2147483642; }
				if (files == null)
					return -2147483642;
				for (int yy = 0; yy < files.length; yy++)
				{
				   if ((!aster) && !files[yy].toLowerCase().equals(path))
					   continue;
				   if (file.hasKey(files[yy]))
					   continue;
				   shortName = files[yy];
				   mfBegin = mfBegin + ProxyServer.fileSeparator + shortName;
				   mf = mfBegin;
				   found = true;
				   file.addKey(shortName);
				   break;
		        }
                if (!found)
		         return -2147483642;
		        e = new File(mf);
				if (!e.exists()) {
					cursor.writeByte(0);
		            return -1073741809;
			    }
                attr = e.isDirectory() ? 16 : 0;
                if (e.canRead() && !e.canWrite())
                	attr |= 1;
                attr |= e.isHidden() ? 2 : 0;
                if (attr == 0)
                    attr |= 0x80;
	    	    cursor.writeIntLE(0);
	    	    cursor.writeIntLE(0);
	    	    toFileTime(e.lastModified(), timeHigh, timeLow);
	    	    cursor.writeIntLE(timeLow[0]);
	    	    cursor.writeIntLE(timeHigh[0]);
	    	    toFileTime(e.lastModified(), timeHigh, timeLow);
	    	    cursor.writeIntLE(timeLow[0]);
	    	    cursor.writeIntLE(timeHigh[0]);
	    	    toFileTime(e.lastModified(), timeHigh, timeLow);
	    	    cursor.writeIntLE(timeLow[0]);
	    	    cursor.writeIntLE(timeHigh[0]);
	    	    toFileTime(e.lastModified(), timeHigh, timeLow);
	    	    cursor.writeIntLE(timeLow[0]);
	    	    cursor.writeIntLE(timeHigh[0]);
	    	    cursor.writeLongLE(e.length());
	    	    cursor.writeLongLE(e.length());
			    cursor.writeIntLE(attr);
	    	    cursor.writeIntLE(2 * shortName.length() + 2);
	    	    // Layout 2 adds one more zero word before the name.
	    	    cursor.writeIntLE(0);
	    	    cursor.writeWideStringZ(shortName, 2 * shortName.length());
				break;
			case 3 :
				if (!channel.session.driveEnabled)
				   return -2147483642;  
				if (path == null)
					return -2147483642;
				if (path.length() > 0)
				{
				   path = replaceAll(path, "\\", "/"); // a new pattern restarts the listing
                   file.label = path.substring(path.lastIndexOf('/') + 1);
                   path = file.label.toLowerCase();
                   file.clearKeys();
				}
				else
				    path = file.label.toLowerCase();
				found = false;
				aster = path.equals("*");
                if (channel.session.denyWildcard && aster)
                    return -2147483642;
				ff = new File(fName);
				if (!ff.isDirectory())
					return -2147483642;
	     	    files = null;
				try
	     	    {
					files = ff.list();
	     	    }
	     	    catch (Exception ez) { Logger.log(ez); return -2147483642; }
				if (files == null)
					return -2147483642;
				for (int yy = 0; yy < files.length; yy++)
				{
				   if ((!aster) && !files[yy].toLowerCase().equals(path))
					   continue;
				   if (file.hasKey(files[yy]))
					   continue;
				   shortName = files[yy];
				   mfBegin = mfBegin + ProxyServer.fileSeparator + shortName;
				   mf = mfBegin;
				   found = true;
				   file.addKey(shortName);
				   break;
		        }
                if (!found)
		         return -2147483642;

		        e = new File(mf);
				if (!e.exists()) {
					cursor.writeByte(0);
		            return -1073741809;
			    }
                attr = e.isDirectory() ? 16 : 0;
                if (e.canRead() && !e.canWrite())
                	attr |= 1;
                attr |= e.isHidden() ? 2 : 0;
                if (attr == 0)
                    attr |= 0x80;
	    	    cursor.writeIntLE(0);
	    	    cursor.writeIntLE(0);
	    	    toFileTime(e.lastModified(), timeHigh, timeLow);
	    	    cursor.writeIntLE(timeLow[0]);
	    	    cursor.writeIntLE(timeHigh[0]);
	    	    toFileTime(e.lastModified(), timeHigh, timeLow);
	    	    cursor.writeIntLE(timeLow[0]);
	    	    cursor.writeIntLE(timeHigh[0]);
	    	    toFileTime(e.lastModified(), timeHigh, timeLow);
	    	    cursor.writeIntLE(timeLow[0]);
	    	    cursor.writeIntLE(timeHigh[0]);
	    	    toFileTime(e.lastModified(), timeHigh, timeLow);
	    	    cursor.writeIntLE(timeLow[0]);
	    	    cursor.writeIntLE(timeHigh[0]);
	    	    cursor.writeLongLE(e.length());
	    	    cursor.writeLongLE(e.length());
			    cursor.writeIntLE(attr);
	    	    cursor.writeIntLE(2 * shortName.length() + 2);
	    	    // Layout 3 adds a zero word, a zero byte and a 24-byte gap before the name.
	    	    cursor.writeIntLE(0);
	    	    cursor.writeByte(0);
    	        cursor.advance(24);  // 24-byte short name field left empty
	    	    cursor.writeWideStringZ(shortName, 2 * shortName.length());
				break;
			case 12 :
				// Layout 12 writes two zero words, then only the length and name.
				cursor.writeIntLE(0);
				cursor.writeIntLE(0);
				cursor.writeIntLE(2 * shortName.length() + 2);
				cursor.writeWideStringZ( shortName, 2 * shortName.length());
            	break;
			default :
				return -1073741811;
		}
		return 0;
	}

	/**
	 * Fills sizes with the folder's modification time as timestamp and offset, the number of
	 * entries as flags, and twice the sum of the entries' modification times as length. It returns
	 * 259 after a successful scan, a value distinct from 0 that setFileFlags tests for.
	 */
	private static int computeFolderStats(int len, FileSizes sizes, RdpdrChannel channel, PrintDriver parent) {
		if (!channel.session.driveEnabled)
			   return -1073741790;  
		FileSyncTask poFileHandle = null;
        if (parent instanceof DriveRedirect)
            poFileHandle = ((DriveRedirect) parent).handles.get("" + len);
		if (poFileHandle == null)
			return -1073741790;
		File f = new File(poFileHandle.localPath);
        long nwt = 0;
        try { nwt = f.lastModified(); } catch (SecurityException ss) { return -1073741790; }
		sizes.timestamp = nwt;
		sizes.offset = nwt;
		sizes.flags = 0;
		sizes.length = 0;
	    File folder = new File(poFileHandle.localPath);
	    String[] df = null;
	    try 
        {
	       df = folder.list();
	    }
	    catch (Exception ez) { return -1073741790; }
	    if (df != null)
	    {
		    for (int ce = 0; ce < df.length; ce++)
		    {
		    	String fn1 = df[ce];
		        if (fn1.equals(".") || fn1.equals(".."))
			        continue;
		        fn1 = poFileHandle.localPath + ProxyServer.fileSeparator + fn1;
		        try
		        {
		            File ggg = new File(fn1);
		            sizes.length += ggg.lastModified() + ggg.lastModified();
		            sizes.flags += 1;
		        }
		        catch (SecurityException ex) {}
		    }
	    }
		return 259;
	}

	/**
	 * Stores the flags in retries, then recomputes the folder stats. Example: flags 0x1000 turn a
	 * 259 result into 0, while flags 0 pass 259 through; failure statuses are returned as they
	 * are.
	 */
	public static int setFileFlags(int len, int flags, RdpdrChannel channel, PrintDriver parent) {
        FileSyncTask file = null;
        if (parent instanceof DriveRedirect)
            file = ((DriveRedirect) parent).handles.get("" + len);
		if (file == null)
			return -1073741790;
	    file.retries = flags;
		int ret = computeFolderStats(len, file.sizeInfo, channel, parent);
		if ((flags & 0x1000) > 0 && ret == 259)
		{
			return 0;
		}
		return ret;
	}

	@Override
	public final int read(int len, byte[] buffer, int toRead, long offset, int[] readLen) {
		RdpdrChannel owner = this.owner;
		if (owner == null || owner.session == null)
			return -1073741790;
		if (offset < 0 || toRead < 0)
		{
		    Logger.log("Failed in read, offset or len issue: " + len + ":" + offset + ":" + toRead, owner == null || owner.session == null ? null : owner.session.browser);
			return -1073741811;
		}
        FileSyncTask asyncTask = findOpenFile(len, this);
		if (asyncTask == null)
		{
		    Logger.log("getFileFromHandleINFO failed in read, no such handle: " + len + ":" + offset + ":" + toRead, owner == null || owner.session == null ? null : owner.session.browser);
			return -1073741816;
		}
        File file = new File(asyncTask.localPath);
		if (!file.exists()) {
			return -1073741809;
		}
		// A directory answers 1 without reading anything.
		if (file.isDirectory())
			return 1;
		int retLen = 0;
		RandomAccessFile in = null;
       	// fileLock serializes reads and writes on the same task. Each read opens its own file,
       	// which is closed again before the method leaves.
       	synchronized (asyncTask.fileLock)
        {
        	try
        	{
			   in = new RandomAccessFile(file, "r");
           	   in.seek(offset);
	           // A zero-byte result is retried up to three more times from the same offset. End of
	           // file gives -1, which is turned into a status below.
	           if ((retLen = in.read(buffer, 0, toRead)) == 0) 
	           {
	              int q1 = 0;
	              in.seek(offset);
	              while (q1++ < 3 && ((retLen = in.read(buffer, 0, toRead)) == 0))
	              {
		             in.seek(offset);
	    		  }                  
	           }
        	   try { in.close(); } catch (Exception eyh){}
        	   in = null;
        	}
        	catch (Exception e) 
        	{
	   	        if (in != null) try { in.close(); } catch (Exception ej){}
	   	        Logger.log("Rdpdr read failed: " + e.getMessage(), owner == null || owner.session == null ? null : owner.session.browser);
        	    // If an exception comes after a retry that had already read bytes, those bytes are
        	    // still reported.
        	    if (retLen == 0)
		           return -1073741790;
	        }
        }
		if (retLen < 0)
	      return -1073741807;
		readLen[0] = retLen;
		return 0;
	}

	@Override
	public final int write2(int len, byte[] buffer, int toRead, long offset, int[] written) {
		RdpdrChannel owner = this.owner;
		if (owner == null || owner.session == null || !owner.session.driveEnabled)
			return -1073741790;
		if (offset < 0)
		{
			Logger.log("Failed in write, offset or len issue: " + len + ":" + offset + ":" + toRead, owner == null || owner.session == null ? null : owner.session.browser);
			return -1073741811;
		}

		boolean pendingStart = false;
		RandomAccessFile out = null;
        FileSyncTask asyncTask = findOpenFile(len, this);
		if (asyncTask == null)
		{
			Logger.log("getFileFromHandleINFO failed in write, no such handle: " + len, owner == null || owner.session == null ? null : owner.session.browser);
			return -1073741816;
		}
		// pollReady is called before the write and its result decides how the transfer is started
		// at offset zero.
		pendingStart = asyncTask.pollReady(offset);
		File file = new File(asyncTask.altPath);
		synchronized (asyncTask.fileLock)
		{
			try 
			{
			   // "rws" mode writes content and metadata through to the device on every write, and
			   // the file is created if missing.
			   out = new RandomAccessFile(file, "rws");
			   out.seek(offset);
			   out.write(buffer, 0, toRead);
			   out.close();
			   out = null;
			}
			catch (Exception e)
			{
			    if (out != null)
				    try { out.close(); } catch (Exception ze) {}
			    Logger.log("Rdpdr write failed: " + e.getMessage(), owner == null || owner.session == null ? null : owner.session.browser);
			    return -1073741790;
			}
		}
		
		// Both sizes are updated under the task's lock; expectedSize grows to the furthest end
		// written. Example: offset 100 with 50 bytes gives 150.
		long end = offset + toRead;
		synchronized(asyncTask)
		{
		   asyncTask.writtenSize += toRead;
		   if (end > asyncTask.expectedSize)
			   asyncTask.expectedSize = end;
		}
		if (toRead > 0)
		if (file.exists())
		{
			// A task still at -1 becomes 2 when its file is hidden or unreadable.
			if (asyncTask.failCount == -1)
				if (file.isHidden() || !file.canRead())
			   	    asyncTask.failCount = 2;   // hidden or unreadable file
			// The first block enables sending and either queues the task or runs it on a new
			// thread; later blocks only wake a task that is already queued.
			if (offset == 0)      
			{
				asyncTask.setSendEnabled(true);
				if (!asyncTask.queue(owner, pendingStart))
				{
           	      try {
           		      new Thread(asyncTask, ProxyServer.serviceName + " File finished - send to user").start();
           	  	     } catch (Throwable tw2) 
           	  	     {
           		         Logger.log("Thread error27: " + tw2.getMessage() + " " + tw2.toString(), owner == null || owner.session == null ? null : owner.session.browser);
           	  	     }
				}
				else
					asyncTask.wakeUp();
			}
			else 
			  if (asyncTask.isQueued())
				asyncTask.wakeUp();
		}
		// The full requested length is always reported as written once the write succeeds.
		written[0] = toRead;
		return 0;
	}

    /**
     * Uses the given task or looks it up by handle; null means no such handle.
     */
    private static File resolveFile(FileSyncTask file, int len, PrintDriver parent) {
        FileSyncTask poFileHandle = file;
        if (poFileHandle == null && parent instanceof DriveRedirect)
            poFileHandle = ((DriveRedirect) parent).handles.get("" + len);
        if (poFileHandle == null)
            return null;
        File f = new File(poFileHandle.localPath);
        return f;
	}
	
	private static FileSyncTask findOpenFile(int len, PrintDriver parent) {
        // Callers always pass a DriveRedirect, so the cast holds here.
        FileSyncTask poFileHandle = ((DriveRedirect) parent).handles.get("" + len);
        return poFileHandle;
    }
	
	/**
	 * Returns 0 only when the file exists after any creation. Example: bits 0xC0 on an existing
	 * file give a status, while on a missing file they create it and return 0.
	 */
	private static int checkAttributes(File file, int fileOpts) {
		if ((fileOpts & 0x40) != 0 && (fileOpts & 0x80) != 0)
				try
				{
					if (file.exists())
				    	return -1073741771;
					else
					    file.createNewFile();
			    } catch (Exception e) { return -1073741790; }
		else if ((fileOpts & 0x40) != 0)
				try
				{
					file.createNewFile();
				} catch (Exception e) { return -1073741790; }
		if ((fileOpts & 0x200) != 0 && (!file.exists()))
			return -1073741809;
		if (file.isDirectory() && ((fileOpts & 1) != 0 || 
        		(fileOpts & 2) != 0))
        	return -1073741638;
	   if ((fileOpts & 0x40) == 0 && !file.exists())
		  return -1073741809;
	    if (!file.exists())
	    {
	        return -1073741809;
	     }	    
		return 0;
	}

	/**
	 * Deletes depth-first, with children before their parent. path tracks the server-relative name
	 * only to spare the root ("" or "/"), which keeps itself but loses its contents. Example:
	 * deleteTree(d, "/a") removes "/a/x" and then "/a".
	 */
	private static void deleteTree(File f, String path) {
		try {
			if (f.isDirectory()) 
			{
				File[] children = f.listFiles();
				for (File child : children) 
				{
					deleteTree(child, path + ("/".equals(path) ? "" : "/") + child.getName());
				}
			}
			if (path.length() > 0 && (!"/".equals(path)))
		    {
			    try {f.delete();} catch (Exception ign){}
			    // A file that survives delete gets a reflective retry on Java versions above 1.6;
			    // all errors are swallowed.
			    if (f.exists() && ProxyServer.javaVersionNumber > 1.6)
			    {
                     Class.forName("org.jalnelin.FilePermissions").getMethod("delReadHidden", new Class[] {File.class}). invoke(null, f);
			    }
		    }
		}
		catch (Exception ej) {}
	}

	/**
	 * Drops the milliseconds, adds a fixed offset in seconds, scales to units of 10^7 per second
	 * and splits the result into 32-bit halves. Example: 1500 ms becomes (1 + 11644473600) * 10^7
	 * = 116444736010000000.
	 */
	private static void toFileTime(long temp, int[] timeHigh, int[] timeLow) {
		long time = temp;
		time = time / 1000;
		time = time + 11644473600l;
		time *= 10000000l;
		timeLow[0] = (int) time;
		timeHigh[0] = (int) (time >> 32);
	}

	/**
	 * The inverse of toFileTime, reading both halves as unsigned. Sub-second precision is lost
	 * both ways, so 1500 ms round-trips to 1000.
	 */
	private static long fromFileTime(int[] timeHigh, int[] timeLow) {
		long t1 = timeLow[0] & 0xFFFFFFFFl;
		long t2 = timeHigh[0] & 0xFFFFFFFFl;
		t2 = t2 << 32;
		t1 = t1 | t2;
		t1 = t1 / 10000000L;
		t1 = t1 - 11644473600L;
		return (t1 * 1000L);
	}	
}
