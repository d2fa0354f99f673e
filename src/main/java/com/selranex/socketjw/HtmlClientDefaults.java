/*
 * Holds the browser client's default settings and English interface texts as arrays of JavaScript
 * statements, and unwraps messages framed as ~m~<length>~m~<payload>. splitFrames reads the first
 * header and returns the payload in the caller's array buffers[0], unless the declared length is
 * shorter than the payload. In that case it stores the first frame in buffers[1][0] and passes the
 * tail to splitRemainingFrames, which takes one frame per recursive call, doubles buffers[1] when
 * it fills and writes the frame count to count[0]. The caller owns all three arrays and tells the
 * two outcomes apart by which array comes back. The JavaScript arrays are plain data and take no
 * part in the framing.
 */
package com.selranex.socketjw;

/**
 * Final class with only static members. Because it cannot be subclassed, its protected fields are
 * in practice reachable only from code in the same package.
 */
public final class HtmlClientDefaults {

    /**
     * Each element is one JavaScript statement that assigns a default to a property of W. Java
     * escapes become JavaScript source text: \" yields a quote inside a JavaScript string, and \\/
     * yields \/, which JavaScript reads as a plain slash. Text after // in an entry is a
     * JavaScript line comment that runs to the next line break. So when editing, the statement and
     * its semicolon must stay before any //, and every real \r\n inside an entry must be followed
     * by text that is again commented. Value types matter to the script: some flags are the
     * strings "yes"/"no", others are booleans or numbers, and the type must be kept. The entries
     * for fixedWidthHeight and setDocuTitle are functions that are called at once. When run, they
     * set W.preferwidth and W.preferheight to 0 or set document.title, and the property itself
     * receives the function's undefined result. final fixes only the array reference: its elements
     * can still be replaced by code that can reach the field.
     */
    protected static final String[] defaultSettings = {
        "W.user = \"\";",
        "W.pass = \"\";",
        "W.server = \"\";",
        "W.port = \"3389\"; //correct for localhost, please no 80/443 by localhost!!!\r\n",
        "W.portvnc = \"5900\"; //performs well with DFMirage and TightVNC Server\r\n                  //example to prefer vnc connection, in server field instead home.server.com add # at begin -> #home.server.com\r\n",
        "W.domain = \"\"; //domain, if present",
        "W.lang = \"as_browser\"; //initial values \"as_browser\" or \"as_gateway\" or own like \"de_de\", \"en_us\", \"fr_fr\"\r\n",
        "W.fallbacklangtable = \"en_us\"; //fallback lang table if char not found in main language table\r\n",
        "W.autolocalhost = true; //or false to disable it, if webserver is same as in browser address, assume it is localhost, disable if experiencing issues on 127.0.0.1\r\n",
        "W.clipboard = \"yes\"; //or \"no\"",
        "W.clipansiconvert = \"\"; //conversation table for ansi clip text, no value means default, auto means default system or windows-1252\r\n",
        "W.clippasteimage = true; //or false to disable it, paste images into clipboard if supported\r\n",
        "W.clippasteimagewhiletext = true; //or false to avoid pasting image while text in clipboard available at same time.\r\n",
        "W.showClipMenu = \"yes\"; //yes or \"no\"",
        "W.filetransfer = \"yes\"; //yes or \"no\"",
        "W.filelisting = \"all\"; //no, all, pc, mobile, ios\r\n",
        "W.filehtmluploadbutton = \"all\"; //no, all, pc, mobile, ios - is also fast access upload button for quick file upload to rdp session\r\n",
        "W.filerdpuploadbutton = \"all\"; //no, all, pc, mobile, ios - is also rdp session side upload to user's browser\r\n",
        "W.disabledraganddrop = \"no\"; //by yes the files can not be uploaded by drag and drop anymore\r\n",
        "W.disableopenonclient = \"no\"; //by yes disable open on client via //tsclient/WebFile/openonclient/\r\n",
        "W.disablechanneleval = \"no\"; //by yes disable JavaScript code execution sent from rdp session via WebIme channel!\r\n",
        "W.fake_file_extension = false; //if set to true and file dialog forced, this will add fake file extension on downloadable files\r\n",
        "W.dropboxonnewfile = 2; //when you create new file inside rdp session,\r\n                      //1 the drop box opens automatically/refresh dropbox\r\n                      //2 try to download file/refresh dropbox\r\n                      //0 disabled\r\n",
        "W.filedropfinalclose = \"no\"; //by yes close file manager on finished upload when file manager was in hidden state previously,\r\n                        //by 2 always close it even when file manager initially displayed!\r\n",
        "W.fileAddGetStamp = \"yes\"; //by yes add time stamp to downloadable file to avoid browser caching.\r\n",
        "W.f5_for_refresh = true; //send F5 after file upload to refresh programs listening to F5 button\r\n",
        "W.fileviaframe = true; //to avoid popups on Websockets files will be downloaded via iframe, except //tsclient/WebFile/openonclient/\r\n\r\n",
        "W.openonclipblur = false; //when set to true and clipboard data arrived, the changing focus of window will popup the window to access clipboard\r\n",
        "W.rdpfilesdelete = \"yes\"; //or \"no\" delete user files stored on the gateway after exiting rdp session\r\n                        //shared folder is not involved! files stored there remain until removed by someone\r\n",
        "W.attachloginonfolder = \"no\"; //to access files remotely the login name can be attached to unique folder for admin purpose\r\n                             //set to no if you experience problems with logins containing non latin characters\r\n",
        "W.sharedfolder = \"no\"; //or yes.. include sharedfolder to be accessible by every user\r\n",
        "W.xhrreverse = false; //use xhr instead websockets, if recognized the usage of reverse proxies in environment, it may help 50/50,\r\n                   //old reverse proxies do not allow persistent connections for each request, neither websocket are supported by them\r\n                   //this option does not ensure the auto recognizing of the reverse proxy usage by browser\r\n                   //if reverse proxy does not support Websockets, try to set below> disable_web_socket = true\r\n",
        "W.disablewebsocket = false; //IMPORTANT, disabling Websockets is very dangerous due instability of used XHR-polling instead\r\n                          //especially on long distances, use it at your own risk!\r\n                          //Do not touch, if Websocket connection can be established! Xhr-polling helps sometimes by reverse proxies\r\n",
        "W.disablexhrclients = false; //xhr clients will be disabled if browser supports websockets connection\r\n",
        "W.forcesslforxhr = false; //force ssl by xhr-polling for better stability on long ping distances\r\n                       //the HTML5 RDP client supports on same port https and http\r\n                       //so if user calls http page, it reloads the page to https alternative on same port\r\n                       //as example, before http://server.com/software/html5.html (port 80 by default)\r\n                       //after https://server.com:80/software/html5.html\r\n                       //websockets are not handled like xhr, so wished layer is used by default main portal protocol\r\n",
        "W.forcealways_ssl = false; //if set to true, the page will always forward to https address enforcing secured connection (on same port)\r\n",
        "W.startfolder = \"software\"; //this variable will be changed automatically for subpath processing\r\n",
        "W.showinputbutton = true; //for fast input access of mobile keyboard show input field when user enters an\r\n                         //editable area. Very useful, if user wants to reposition the cursor fast\r\n",
        "W.InputButtonPosNew = { \"width\": 48, \"height\": 33, \"top\": 27, \"left\": -5, \"topOnIcon\": -1, \"leftOnIcon\": -1, \"topMenuOld\": 28, \"leftMenuOld\": -40, \"border\": \"1px solid #808080\", \"borderState\": { blur: \"10px\", focus: \"5px\" }, \"innerImage\": true, \"innerImgOpacity\": \"60\", \"innerImgZoom\": true }; //Input button specific values\r\n",
        "W.show_button_prefer_soft = true; //When software keyboard activated, prefer it in place of native keyboard\r\n",
        "W.fastButtonSoftNative = true; //When software keyboard activated and visible, fast input button calls native keyboard\r\n",
        "W.autoKeyboardPopup = false;   //When true, click in editable field calls software keyboard (by native keyboard only on second click). When = 2 keyboard will be always called when cursor already editable!",
        "W.setCookiesViaIframe = \"jwts\"; //subfolder name for cookies that are stored for separate subfolder and are not available directly to other participants on domain, or false to disable\r\n",
        "W.rdpCookieSet = \"\"; //rdp cookie to be passed for html5-to-rdp connection. Should usually begin with /~~ for passing balanced subserver.\r\n",
        "W.showmainmenu = \"all\";      //possible all, no, mobile > when set to mobile, the menu is displayed only on mobile devices\r\n",
        "W.newstylemenu = true;       //new style menu (works on Native Android browser partially only -> newstyleforceonbadbrowsers)\r\n",
        "W.newstyleforceonbadbrowsers = false; //not recommended, when set to true, the Android 2.* mobile will reuse it too\r\n                                    //but the menu will not be displayed when zoomed, therefore false to stay by old design for these browsers\r\n",
        "W.newMenuOrder = { \"keyboard\": 0, \"leftDouble\": 1, \"rightClick\": 2, \"move\": 3, \"keyb_pic\": 4, \"printer\": 5, \"fileTransfer\": 6, \"clipboard\": 7, \"fileTransfup\": 8, \"fileTransfall\": 9, \"full_screen\": 10, \"ctrlaltdel\": 11, \"zoom\": 12 }; //Default new menu icon order\r\n                  //Displace entries by example: \"keyboard\": 0, \"leftDouble\": 1 > \"leftDouble\": 1, \"keyboard\": 0\r\n",
        "W.nowarnings = false; //when set to true, you will get no warnings at all, or set to false to inform about\r\n",
        "W.followcursor = true; //when set to true, the round menu will follow cursor on mobile browsers\r\n",
        "W.imgsizemobile = 9; //=1/9 of screen size (size of mouse menu)",
        "W.imgsizepc = 17;    //=1/17 of screen size",
        "W.imgswitchpos = 75; //initial position of mouse icon on 75% of left side, where supported\r\n",
        "W.actionnewposition = 50; //50% position of action button on screen for new design\r\n",
        "W.imgswitchposnewdesign = 90; //initial position of mouse notify icon(moving, clicking etc) by new design for compatibility purpose\r\n",
        "W.ctraltdel = \"no\";      //possible all, no, mobile -> handles if the menu entry should initiate the action, or mobile_button, all_button -> extra button in top menu\r\n",
        "W.imgswitchpospersistent = true; //when set to true, after moving the mouse icon the position will be saved persistently\r\n                               //on new style menu the action button position will be saved\r\n",
        "W.imgtomenuratio = 0.8;   //the size of menu images in correlation to mouse image on mobile devices",
        "W.imgtomenuratiopc = 1.1; //the size of menu images in correlation to mouse image on pc devices",
        "W.imgtomenurationewdesign = 1.2;   //the size of round icon in correlation to \"imgtomenuratio\" for new design\r\n",
        "W.onkeybnewdesignhide = true; //to avoid static toolbar bug in iOS Safari when entering keyboard mode on new design the toolbar gets auto hidden\r\n",
        "W.imgmenuopacity = \"100\"; //round mouse icon opacity default 100%\r\n",
        "W.moveIconWithScreen = false; //move round mouse and cursor with screen when panning.\r\n",
        "W.imgmenuresize = false; //when set to true, the round menu-icon will adjust its size to device view\r\n                       //when set to false, the menu-icon will resize with the rest page\r\n",
        "W.imgcurtomenutop = 2.8; //cursor round mouse image position from top",
        "W.imgcurtomenuleft = 2.8; //cursor round mouse image position from left\r\n",
        "W.menucenterdouble = false; //when set to true, short touch inside mouse menu produces double click\r\n                          //when set to false, just mouse down/up, also usual click\r\n",
        "W.showprintbutton = \"all\"; //mobile, all, no",
        "W.lefttopasmiddlepoint = false; //the left top corner of mouse pad should act as screen or as pad middle point",
        "W.showmousescroll = \"yes\"; //yes or no, refers only to mobile version old style, by default off on pc (mouse scroll icon in menu)",
        "W.showmouseoncebegin = \"new\"; //show mouse icon on session entering only once: \"both\", \"old\", \"new\", \"none\" (mobile browsers only)",
        "W.addspacebymousepad = true; //the body view gets extra size added.\r\n",
        "W.addSpaceDimensions = { \"width\": 102, \"height\": 102, \"widthKeyb\": 105, \"heightKeyb\": 145 }; //extra space for scrolling and extra bigger size when keyboard displayed",
        "W.cmdline = \"\"; //initial parameter\r\n",
        "W.clickoutofcursor = true; //or false, when set to true the touching out of cursor area will move mouse + produce mouse down mouse up action on end\r\n                         //when set to false the touching out of cursor will just move the cursor to wished position\r\n                         //touching on cursor area will always produce mouse down mouse up action. Fast double touches are not involved\r\n",
        "W.extrakeypadhandling = 2; //0 disable, 1 keypad without conversion, 2 keypad without conversion + auto numlock activation\r\n",
        "W.handlecapslock = false; //if true, the capslock activated out of focus may be so recognized\r\n",
        "W.prefer_caps_num_new = true; //new way of handling for pressed capslock/numlock states, should be not touched. \r\n         //capslock and numlock will be auto recognized on any pressed key.\r\n",
        "W.prefer_old_keyb_sync = false; //should not be used, if no issues, usually used new way to sync capslock/numlock on server side instead keyboard events\r\n",
        "W.logintoconsole = false; //win2003 etc.",
        "W.sendidlemovements = false; //send idle movements to avoid disconnection\r\n",
        "W.theming_level = 3;    //0 = disable all, 3 = default, 4 = menu animations(costs drastic increased traffic consumption, avoid it!)\r\n",
        "W.default_color = 16; //15, 16, 24, 32\r\n                      //maximal depth default for mobile devices is 16bit, 24 or 32 bit may exceed mobile device memory\r\n                      //to enforce 24 or 32 on mobile devices, set 32:32 or 24:24, first value for PC, second for mobile browsers\r\n",
        "W.forceoldprintstyle = \"all\"; //no, all, pc, mobile, ios\r\n",
        "W.forceprinttext = \"<p><strong><font color=\\\"#68838B\\\"><center>&nbsp;Action&nbsp;complete&nbsp;-&nbsp;click&nbsp;to&nbsp;view&nbsp;PDF&nbsp;<\\/center><\\/p>\";",
        "W.downfiletext = \"<p><strong><font color=\\\"#68838B\\\"><center>&nbsp;Action&nbsp;complete&nbsp;-&nbsp;click&nbsp;to&nbsp;download&nbsp;file&nbsp;<\\/center><\\/p>\";\r\n",
        "W.forceoldfilestyle = \"no\"; //no, all, pc, mobile, ios\r\n",
        "W.forcefiletext = \"<p><strong><font color=\\\"#68838B\\\">POPUP&nbsp;BLOCKED!&nbsp;CLICK&nbsp;PLEASE!<\\/font><\\/strong><\\/p>\";\r\n",
        "W.flipprintprot = false; //flip protocol for printing, avoid some browser connection limits",
        "W.flipfileprot = false; //flip protocol for file download, avoid some browser connection limits\r\n",
        "W.playsound = true; //true or false to play sound",
        "W.MacHandleRightAlt = true; //when Mac used, extra handle right alt for correct char displaying @#\r\n",
        "W.shortTouchMoveSwapToScroll = 0; //on mobile devices on short-touch+move by 1 will swap actions from left-mouse-hold+move to mouse-scroll, by 2 will additionally swap double-touch+move action from mouse-scroll to left-mouse-hold+move action",
        "W.fontsmoothing = true;     //true to enable font smoothing.",
        "W.mainscreenlayercache = \"no\"; //in rare case could accelerate frequently getImageData requests",
        "W.fastpathdisabled = \"no\"; //by yes disable fastpath keyboard/mouse input.",
        "W.glyphcachedisabled = \"mobile\"; //disable glyph cache to accelerate drawing",
        "W.offscreendisabled = \"yes\"; //disable offscreen cache to accelerate drawing",
        "W.offscreensimulated = \"no\"; //when offscreen enabled, use simulated offscreen instead browser canvas",
        "W.polylinedisabled = \"yes\"; //always yes, if AutoCAD makes troubles, RDP bug on Win7/2008 even with mstsc.exe",
        "W.multirectangledisabled = \"no\"; //by yes, disable multirectangle",
        "W.waitingcachelistdisabled = \"no\"; //by yes, disable waiting cache list",
        "W.fastindexdisabled = \"no\"; //by yes, disable fastindex order",
        "W.fastglyphdisabled = \"no\"; //by yes, disable fastglyph order",
        "W.fontcachev2disabled = \"no\"; //by yes, disable fontcache version 2",
        "W.multifragmentdisabled = \"no\"; //by yes, disable fastpath multifragment order",
        "W.brushcachedisabled = \"no\"; //by yes, disable brush cache order",
        "W.mem3bltdisabled = \"yes\"; //by yes, disable mem3blt order, support not yet full",
        "W.heartbeatdisabled = \"no\"; //by yes, disable heart beat pdu order\r\n",
        "W.CompatibleCanvasSimulation = true; //by no canvas support and/or non installed Flash use Canvas-Div simulation, IE5-IE8, and others.",
        "W.playSoundFlashFallback = true; //If no one Web audio api supported, use Flash fallback, IE10-11!",
        "W.fillBufferMax = 3; //number of prebufferred audio packets before playing\r\n",
        "W.mouseCursorZoomFactor = 100; //resize mouse cursor and hotpoint according to zoom factor in percent",
        "W.displayDesktopZoomFactor = 100; //send zoom factor to display if supported in percent between 100-500",
        "W.rdpZoomFactor = 100; //rdp session area zoom factor",
        "W.cssNoCanvasOptimisation = false; //by true CSS will forcibly stop image optimisations on canvas by (image-rendering: crisp-edges) css value when browser supported\r\n",
        "W.informOnBadConnection = true;  //inform about bad connection after 10 seconds of no data, connection timeout must be set\r\n",
        "W.reconnectonresize = false; //when true, the resizing will cause reconnect enforcing new session size\r\n                             //when dynamic resize supported and allowed, reconnection will be disabled\r\n",
        "W.allowdynamicresize = \"all\"; //when set to all and supported by server (win8, win2012 and higher) the resizing will set new session size.",
        "W.full_screen = 0; //when 0, usual mode, 1 = full screen with fixed task bar, 2 = full screen size, by no full screen support it gets disabled, PC only.\r\n",
        "W.showfullscreenbutton = \"yes\";  //show fullscreen button in top menu if supported.",
        "W.allowOnclickFullScreen = true; //by enabled full screen support any physical mouse click will switch to full screen mode, PC only.",
        "W.macSafariFullDisable = true; //when true, full screen will be disabled for Mac Safari browser due Safari browser security bug.",
        "W.macSafariPrintOnload = true; //when true, call print() on printed documents displayed in iframe for Mac Safari bug handling.",
        "W.smartfit = true; //only for PCs in RDP mode, false or 0 disables it, when set to true or 1, the html5 client will try to fit the session into screen and it will be squeezed into available area and will be resized by changing the browsers dimensions\r\n                   //by value set to 2 additionally the window will stretch to fit area. Smart fit will be disabled when dynamic resize supported and allowed\r\n",
        "W.mobilescroll = 0; //scrolling direction on mobile devices, 0 = default, 1 = opposite direction",
        "W.callparentclose = false; //if page runs under iframe, call parents close on page closing\r\n",
        "W.preferunicode = true; //by unrecognized char code map or chinese, japanese, korean etc. prefer direct unicode input.\r\n",
        "W.disableTableConversion = false; //by true no unicode to scancode conversion used, but passed directly as unicode.\r\n                          //By setting to true this way will prefer chars passed from browser as is in users local language, some ANSI only inputs will stop to work like AWT Java. And Chinese/Korean/Japanese not possible too due IME conversion from latin chars.\r\n",
        "W.preferscancode = false; //Windows Chrome(or Chromium based like Opera etc.) and Windows FireFox only, on other browsers direct scancode mode will be disabled\r\n                          //By setting to true this way will prefer language set inside rdp session and ignores users local input. Table conversion get's disabled automatically by true. If supported by browser this way gives best possible result, since fully scancode compatible with any kind of applications.\r\n",
        "W.swapMacCMD = true; //On Mac browsers swap CMD button, by false left_CMD = Windows_key, right_CMD = left_Ctrl, by true left CMD = left_Ctrl and right_CMD = Windows_key\r\n",
        "W.newmenuopacity = \"60\"; //by default 60% opacity\r\n",
        "W.server_follow = false; //when true, the page will reload to real server if differs allowing so direct connection\r\n",
        "W.webport = \"\"; //when set, port will be preferred to follow instead recognized from main server\r\n",
        "W.gooutofiframe = true; //if true, the client will reload to top layer\r\n",
        "W.showZoomIframeButtons = { \"out\": \"no\", \"in\": \"no\", \"out_func\": \"WINDOW.parent.postMessage('html5-zoom-out', '*');\", \"in_func\": \"WINDOW.parent.postMessage('html5-zoom-in', '*');\" };  //the buttons will be displayed only under iframe, parent iframe has to implement message event listener for \"html5-zoom-in\" and \"html5-zoom-out\" and process those by own implementation.\r\n",
        "W.reroutePrinterLinks = { \"enabled\": \"no\", \"func\": \"if(WINDOW.parent) { WINDOW.parent.postMessage(caller + ':' + type + ':' + link, '*'); return false; }\" };  //return true; if wished to continue default processing else printer links will not cause any future handling except messaging to parent.\r\n",
        "W.splashonclickremove = true; //if true, the splash screen can be fast removed by onclick event\r\n",
        "W.viewportwidth = \"1024\"; //initial width of session on mobile devices, height gets computed by browser. REAL MOBILE DEVICES ONLY\r\n",
        "W.viewportminwidth = \"200\"; //when computed width is lesser than this value, the width will be set to wished minimum with scrollable overflowing area. REAL MOBILE DEVICES ONLY",
        "W.viewportminheight = \"200\"; //when computed height is lesser than this value, the height will be set to wished minimum with scrollable overflowing area. REAL MOBILE DEVICES ONLY\r\n",
        "W.viewportfixscale = true; //true = auto, false = disabled, or 0.1 for fixed values.\r\n",
        "W.viewportscaleadd = 0; //negative or positive value will change scale factor.\r\n",
        "W.dynminwidth = \"0\"; //when computed width is lesser than this value, the width will be set to wished minimum. PC DEVICES WITH DYNAMIC CHANNEL ONLY",
        "W.dynminheight = \"0\"; //when computed height is lesser than this value, the height will be set to wished minimum. PC DEVICES WITH DYNAMIC CHANNEL ONLY\r\n",
        "W.connectiontimeout = \"40\"; //between 20-160 seconds in 10 seconds step, or 0 to disable timeout.",
        "W.connectionmessage = true; //if true, the message countdown for any new connection will be displayed\r\n",
        "W.disconnectmessage = true; //if true, the message on disconnect will be displayed\r\n",
        "W.send_logoff = true; //if true, by event of browser closing (if notificated by browser), the session disconnects and logoff command gets sent to session\r\n",
        "W.printenabled = true; //if false, the printing gets disabled\r\n",
        "W.UniversalPrinterServerDomain = false; //in rar cases can be set to true or to fixed \"string\", when printer server is different than localhost or 127.0.0.1\r\n",
        "W.UniversalPrinterOwnPortLink = false; //in rar cases can be set to wished number, if printer link refers to unexpected port\r\n",
        "W.disableprintpolling = false; //if true, this will stop to poll for new prints, requires support of print events via webime-rdp channel\r\n",
        "W.topButtonWidth = \"100%\"; //top menu icons size\r\n",
        "W.fix_iOS_screenwidthbug = true; //on iOS9 for some older iPads Apple introduced screen overflowing bug with viewport, true activates workaround\r\n",
        "W.ienewcursor = true; //if true, the IE data url cursors activated, PC IE10+ only\r\n",
        "W.ienewcursorForAll = true; //if true, data url cursors for all browsers activated, fixes bug with hotpoint on Chrome\r\n",
        "W.base64onbinary = false; //if true, the binary transfer will use base64 encoding\r\n",
        "W.emulate_tab = \"mobile\"; //on iOS devices the switching button for editable fields will emulate Tab button, other systems do not have such extra buttons\r\n",
        "W.write_via_temp_file = false; //if true, the file written to rdp drive will be written firstly to temporary file before moving to final file\r\n",
        "W.target_filecopy_behavior = 0; //if 0 increase file number enumeration, if 1 delete/overwrite old file when possible, if 2 prompt for handling. Affects only final target file copy behavior since unaffected in //tsclient/WebFile\r\n",
        "W.frame_numbers = \"80:120\"; //frame tiles number low and upper limit\r\n",
        "W.showrightclick = false; //mobile only, if true, the right click button in new menu visible\r\n",
        "W.showmousedrag = false; //mobile only, the mouse drag button in new menu visible\r\n",
        "W.softLanguageBar = { \"device\": \"all\", \"font_size_sel\": \"100%\", \"font_color_sel\": \"white\", \"font_color_unsel\": \"black\", \"height\": \"45%\", \"width\": \"70px\", \"left\": \"91%\", \"top\": \"25%\" }; //show language bar in menu\r\n",
        "W.softMobileKeyboard = \"mobile\"; //use software emulated keyboard\r\n",
        "W.softMKStyle = { \"opacity-percent\": \"50\", \"background-color\": \"white\", \"button-color\": \"#DCDCDC\", \"button-color-press\": \"gray\", \"displayOverMouseIcon\": false }; //transparency of software keyboard, background-color, button-color, display over mouse icon\r\n",
        "W.autoScrollSoftMK = { \"behavior\": 2, \"addcheck\": 32, \"addscroll\": 0 }; //by 1 screen will scroll to focus cursor against soft-keyboard, by 2 revert to previous position before scrolling, by 3 revert always to zero position, addcheck +/- added px value for position check, addscroll +/- for added px scroll value.\r\n",
        "W.bodyBGColor = { \"body\": \"#3A6EAF\", \"main\": \"#3A6EAF\" }; //example #3A6EAF, background color of html body element affecting added space color.\r\n",
        "W.newMenuHideOnSoftKeybShow = true; //When new menu used and soft keyboard called, unroll the menu after keyboard appeared\r\n",
        "W.newMenuHideOnClick = true; //When new menu used unroll the menu after clicking on buttons.\r\n",
        "W.newMenuCountDown = { \"pc\": 7, \"mobile\": 15 }; //When new menu used unroll the menu after xyz seconds.\r\n",
        "W.sendTimeZone = true; //Send browsers time offset - requests activated time zone redirection with gpedit.msc on server\r\n",
        "W.timeZoneOffsetShift = \"0:0\"; //offset shift if time mismatches for summer/winter, as example -60:-1 \r\n",
        "W.userTimeZoneNamesNew = false; //{ \"z-12\": [ \"\", \"\" ], \"z-11\": [ \"\", \"\" ], \"z-10\": [ \"\", \"\" ], \"z-9.30\": [ \"\", \"\" ], \"z-9\": [ \"\", \"\" ], \"z-8\": [ \"\", \"\" ], \"z-7\": [ \"\", \"\" ], \"z-6\": [ \"\", \"\" ], \"z-5\": [ \"\", \"\" ], \"z-4\": [ \"\", \"\" ], \"z-3.30\": [ \"\", \"\" ], \"z-3\": [ \"\", \"\" ], \"z-2\": [ \"\", \"\" ], \"z-1\": [ \"\", \"\" ], \"z_0\": [ \"\", \"\" ], \"z+1\": [ \"\", \"\" ], \"z+2\": [ \"\", \"\" ], \"z+3\": [ \"\", \"\" ], \"z+3.30\": [ \"\", \"\" ], \"z+4\": [ \"\", \"\" ], \"z+4.30\": [ \"\", \"\" ], \"z+5\": [ \"\", \"\" ], \"z+5.30\": [ \"\", \"\" ], \"z+5.45\": [ \"\", \"\" ], \"z+6\": [ \"\", \"\" ], \"z+6.30\": [ \"\", \"\" ], \"z+7\": [ \"\", \"\" ], \"z+8\": [ \"\", \"\" ], \"z+8.30\": [ \"\", \"\" ], \"z+8.45\": [ \"\", \"\" ], \"z+9\": [ \"\", \"\" ], \"z+9.30\": [ \"\", \"\" ], \"z+10\": [ \"\", \"\" ], \"z+10.30\": [ \"\", \"\" ], \"z+11\": [ \"\", \"\" ], \"z+12\": [ \"\", \"\" ], \"z+12.45\": [ \"\", \"\" ], \"z+13\": [ \"\", \"\" ], \"z+14\": [ \"\", \"\" ] }; \r\n                      //Standard and Daylight saving zone names, if empty the first matched zone will be extracted from registry else has advantage before registry. Example ***\"z+1\": [ \"Romance Standard Time\", \"Romance Daylight Time\" ], ***\r\n",
        "W.timeZonesRegistryNew = \"Dateline%UTC-11%Aleutian@Hawaiian%Marquesas%Alaskan@UTC-09%Pacific@UTC-08%Mountain@US Mountain%Central@Easter Island@Central America%Eastern@SA Pacific%Atlantic@Pacific SA@Venezuela%Newfoundland%Greenland@E. South America@Montevideo%UTC-02%Azores@Cape Verde%GMT@Greenwich%Romance@W. Central Africa%GTB@Kaliningrad%Russian%Iran%Caucasus%Afghanistan%West Asia%India%Nepal%Central Asia%Myanmar%Altai%China%North Korea%Aus Central W.%Korea%AUS Central@Cen. Australia@AUS Central%West Pacific@AUS Eastern@West Pacific%Lord Howe%Central Pacific%Russia Time Zone 11@New Zealand@Russia Time Zone 11%Chatham Islands%Tonga@Samoa@Tonga%Line Islands\";\r\n                      //Time auto zones recognition from registry HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Time Zones\\ \r\n                      //usable with Standard Time string or without **%Romance%** or **%Romance Standard Time%**, each string represents time zone order of 39 timezones, steps from -12 to 14 inclusive -9.5, -3.5, 3.5, 4.5, 5.5, 5.75, 6.5, 8.5, 8.75, 9.5, 10.5, 12.75\r\n",
        "W.show_fix_keyb_button = true; //When true, the button for pinning the soft keyboard displayed\r\n",
        "W.maxLoudness = 0.2; //Max loudness which will be auto adjusted\r\n",
        "W.upnDeleteDomain = true; //Delete domain if user has UPN style login\r\n",
        "W.printclickpopup = \"no\"; //no, all, pc, mobile, when enabled, popup with pdf opens always initiated by onclick event, this may help to force pdf file to open in view mode instead being downloaded, as example on Mobile Chrome\r\n",
        "W.nativerdp = \"all\"; //no, all, pc, mobile, when enabled, the native rdp protocol will be forced (Websockets only, xhr is too fragil for native RDP)\r\n",
        "W.nativerdp_compression_level = 4; //0=no compression, 9=max compression, higher values are not really better\r\n",
        "W.pageUnloadMessage = \"\"; //Dialog to return when page unloads\r\n           //1. Important notice, own dialogs are not supported in all browsers. \r\n           //2. HTML standard does not distinguish between page refresh and page close action, the dialog will popup on page refresh too\r\n",
        "W.touch3_keyboard_show = true; //Mobile only, when true, and editable cursor displayed, as example in editable field, any 3 fingers touching will call keyboard if 3 touch supported by device. When instead = true was set = 2 then keyboard will called even when outside of editable field. \r\n",
        "W.splashscreencontent = \"<br /><br /><br /><TABLE BGCOLOR=\\'#FFFFFF\\' BORDER=0 BORDERCOLOR=\\'#FFFFFF\\' CELLPADDING=0 CELLSPACING=0 width=\\'100%\\'><TR><TD WIDTH=\\'100%\\' HEIGHT=\\'100%\\' BGCOLOR=\\'#FFFFFF\\' ALIGN=\\'CENTER\\' VALIGN=\\'MIDDLE\\'><br /><br /><h1 style=\\'font-family: Segue UI; color:#68838B;\\'> Your online security is important to us.<br /> Please wait while we secure your connection ...</h1><br /><IMG SRC=\\'html5/imgs/ring64.gif\\' BORDER=0><br /><br /></TD></TR></TABLE>\"; //splash screen message\r\n",
        "W.splashscreentime = 5000; //splash screen play time\r\n",
        "W.afterlogonsplashtime = 0; //additional splash screen play time after user logon was received, increase default W.splashsreentime value if additional time unreachable\r\n",
        "W.popupBlockedCallBack = function(link) { return false; }; //customer callback when popup blocked\r\n                         //example: function(link) { if(!window.CUSTOMER_CALLBACK) { return false; } return window.CUSTOMER_CALLBACK(link); }; //return true or positive value to disable internal blocker handling!\r\n",
        "W.customerScripts = { }; //example\r\n                         // { 0: \"../custom1.js\", 1: \"../custom2.js\" };  // \"../*\" is web root\r\n                         //Important notice: the third part JavaScripts and any issues/incompatibilities caused by its usage are not covered by support and any help on it will be discarded!",
        "W.customerPrintHandling = function(link) { return false; }; //customer callback for own print handling, return true or positive value to disable it. //example function like by popup blocker handling\r\n",
        "W.customPdfHtml5Viewer = function(isMobile, isIframe) { return \"\"; }; //custom pdf viewer link like > pdf.js/web/viewer.html?file=  calling by function may be adapted for specified browsers\r\n",
        "W.postponeOnload = false; //set time in milliseconds after onload event the page should continue loading\r\n                          //If necessary to inject own DIVs on body, add ID to allowed list in W.allowedIDs = \"divid1;divid2;etc;\";\r\n",
        "W.storageAccessGranting = 1; //by true storageAccessGranting by cross-domain scenario will be enabled for all browsers, by false disabled, and by default = 1 only enabled for Safari on Mac and iOS devices\r\n",
        "W.fileFramePosition = { \"w\": 2.5, \"h\": 2, \"opac\": \".4\" }; //File frame position divider, screen_width/divider and screen_height/divider, { 1, 1 } would mean almost full size\r\n  ",
        "W.goToLinkOnClose = \"\"; //if you wish to forward to specified link on close, as example \"../index.html\" \r\n",
        "W.FetchFromGlobal = [ 1, \"user\", \"pass\", \"domain\", \"cmdline\", \"server\", \"port\", \"lang\" ]; \r\n                   //fetch variables from global window object, extend array if need more variables \r\n                   //[0] == 1, fetch before window.name evaluation, [0] == 2, fetch after, [0] == 0 means disable fetching\r\n",
        "W.user_scalable = true; //mobile browsers only, by false adds to meta tag user-scalable=no, and if supported by browser that will disable pinch zoom.\r\n",
        "W.hyperv_server_resize = true; //allow hyperv session to send screen changes, by setting to false may workaround MS bug if any experienced by virtualized Linux etc.\r\n",
        "W.waitBeforeMouseDown = 0; //minimum time delay before pressing left mouse button after left mouse-up in milliseconds, example value 50.",
        "W.waitBeforeMouseUp = 0; //minimum time delay before releasing left mouse-down in milliseconds, example value 50.",
        "W.waitBeforeCharUp = 0; //minimum time delay before releasing char key in milliseconds, example value 5.",
        "W.MouseTimeoutDbl = 100; //minimum timeout to compute double clicks.\r\n",
        "W.scrollOverBounds = { \"moveScroll\": 0, \"thresholdMaxX\": 15, \"thresholdMaxY\": 15, \"thresholdMinX\": 5, \"thresholdMinY\": 5, \"clickJump\": 0 };     //auto screen scrolling by mouse icon screen area over edges moving, may cause unexpected behavior on different systems or browsers, use at your own risk!\r\n                      //moveScroll/clickJump when 1 then move/jump forward on right/bottom physical-display bounding, if 2 then additionally backward on left/top display bounding, if 3 then backward already on right/bottom edges of screen area with extracted mouse icon dimensions.\r\n",
        "W.singlelogon = false;  //use browser basic auth for single login, you may use string value instead true to pass wished realm.\r\n",
        "W.openinsideopener = false;  //highly not recommended to use, by true if page was loaded as popup the html5 client will close it self and it will try to open the link inside page it was originally called from, also inside portal page.\r\n",
        "W.androiddeskmoderec = true;  //recognize Chrome mobile in desktop mode to avoid loading as desktop browser.\r\n",
        "W.timeoutDownMove = 400;  //set to 0 if not wished, by default after 400 ms any movement will fire mouse down before, mobile only.\r\n",
        "W.maximizeshell = false; //maximize shell on logon if supported.\r\n",
        "W.fixedWidthHeight = function() { W.preferwidth = 0; W.preferheight = 0; }(); //edit if wished to use fixed width/height on PC only, fullscreen/reconnect-on-resize/dynamic-resize get automatically disabled.\r\n",
        "W.removeUrlSearchParams = true; //if used *html5.html?&user=xyz, try to refresh page with removed url parameters.\r\n",
        "W.remoteAppStart = [ \"\", \"\", \"\" ]; //remoteapp, shell_directory, cmd_line, not yet fully implemented, enable by */webserver/settings.bin > allow_remote_app=true\r\n",
        "W.clickQueueTracking = true; //precisely tracking of clicks on mobile devices to improve handling.\r\n",
        "W.webIMEReadAsync = true; //try to read data by remote webime channel asynchronously.\r\n",
        "W.envval = \"\"; //wished environment variable will be set by Webime channel to HTML5_ENV=**** with canonical path security check, HTML5_ENV_UNCHECKED=****, and HTML5_BASE64_UTF8_ENV=**utf8_base64_encoded** as UTF-8 chars Base64 encoded\r\n",
        "W.shiftFuncShortcut = { \"F8\": true, \"F9\": true, \"F11\": true, \"F12\": true }; //Shift button combinations with F8=pc_to_server, F9=server_to_pc, F11=clipboard, F12=file_manager (F10 reserved by Windows).\r\n",
        "W.shortCutsMenu = [ { \"val\" : \"Ctrl,W,-W,-Ctrl\", \"desc\": \"Ctrl W\", \"shalt\": \"W\" }, { \"val\" : \"Ctrl,Shift,W,-W,-Shift,-Ctrl\", \"desc\": \"Ctrl Shift W\", \"shalt\": \"V\" }, { \"val\" : \"Ctrl,F4,-F4,-Ctrl\", \"desc\": \"Ctrl F4\", \"shalt\": \"F5\" }, { \"val\" : \"Alt,Shift,F4,-F4,-Shift,-Alt\", \"desc\": \"Alt Shift F4\", \"shalt\": \"F6\" }, { \"val\" : \"Ctrl,T,-T,-Ctrl\", \"desc\": \"Ctrl T\", \"shalt\": \"T\" }, { \"val\" : \"Ctrl,N,-N,-Ctrl\", \"desc\": \"Ctrl N\", \"shalt\": \"N\" }, { \"val\" : \"Ctrl,Alt,Delete\", \"desc\": \"Ctrl Alt Del\", \"shalt\": \"Delete\" }, { \"val\" : \"Ctrl,Tab,-Tab\", \"desc\": \"Ctrl-Half Tab\", \"shalt\": \"N\", \"ncl\": true }, { \"val\" : \"Alt,Tab,-Tab\", \"desc\": \"Alt-Half Tab\", \"shalt\": \"M\", \"ncl\": true } ]; //shalt=shift+alt+*, ncl=no_closing, desc=description, val=buttons_press_and_release\r\n                  //Set to false to disable! Shortcuts menu called by left_ctrl_down > left_windows_down > left_windows_up > left_ctrl_up.\r\n",
        "W.setDocuTitle = function() { try { document.title = \"HTML5\"; } catch(b) { } }(); \r\n",
    };

    /**
     * Each element assigns one interface text to a key of W.langstring. Here \\r\\n becomes the
     * escape \r\n inside a JavaScript string, so the line break is part of the displayed text. In
     * defaultSettings, by contrast, \r\n is a real break in the script source. Several texts hold
     * HTML markup or are messages that are followed by a value, such as e6 and err22. olang1 is an
     * array of column labels, and olang2 is an object that maps locale codes, including the as_
     * modes, to display names. As with defaultSettings, final protects only the reference, not the
     * elements.
     */
    protected static final String[] langStrings = {
        "W.langstring.y1 = \"<font color=\\\"#00C000\\\">HTML5 Internet Access</font>\";",
        "W.langstring.y2 = \"<font color=\\\"#FF0000\\\">Warning - Compatibility mode!</font>\";",
        "W.langstring.y3 = \"\\r\\nHTML page wrong version!\\r\\nPlease fix your installation and do not replace html5.html with older versions!\\r\\n\\r\\nReload it?\";",
        "W.langstring.e1 = \"Establish connection\";",
        "W.langstring.e2 = \"Check your connection! You have reached the maximal timeout\";",
        "W.langstring.e3 = \"Establish connection\";",
        "W.langstring.e4 = \"Network not available!\";",
        "W.langstring.e5 = \"Target RDP server not accessible!\";",
        "W.langstring.e6 = \"No server data available for sec.: \";",
        "W.langstring.e7 = \"JavaScript parsing error in ****/software/html5/settings.js\\r\\nCheck browser's error console or contact your administrator!\\r\\n(alternatively delete settings.js and restart html5 via GUI to reset it)\";",
        "W.langstring.e8 = \"User not allowed to access this server!\\r\\n<br />Add user to RDP or Admin group list!\\r\\n<br />\";",
        "W.langstring.e9 = \"Eventually incompatible FIPS 140-1 encryption!\\r\\n<br />Change to High/Compatible/Low encryption!\\r\\n<br />Or switch to SSL/Negotiate level!\\r\\n<br />\";",
        "W.langstring.p1 = \"Polling connection is used now! That may lead to connection interrupts and unpredictable client behaviour. Installing Flash and deleting cookies may upgrade this connection to Flashsocket! (Not all mobile systems support flashsockets) or choose another browser\";",
        "W.langstring.p2 = \"Polling connection caused by self signed certificate with Safari browser! Install signed certificate or change https to http protocol or choose another browser!\";",
        "W.langstring.f1 = \"Flashsocket is used, no native Websocket implementation, slower responsivity may be experienced! Choose another browser\";",
        "W.langstring.c1 = \"Connection interrupted!\";",
        "W.langstring.c2 = \"IME text length exhaust maximal 100000 byte size\";",
        "W.langstring.c3 = \"Left mouse click to add clip text\";",
        "W.langstring.i1 = \"No logon info found!\";",
        "W.langstring.cp = \"You seem to have cache problem! Refresh the page!\";",
        "W.langstring.u1 = \"ClipBoard text is over 500kb\\r\\nUpload it per file!\\r\\nShift+F11\";",
        "W.langstring.u2 = \"Use RIGHT CMD button\\r\\nCtrl unsupported\";",
        "W.langstring.f2 = \"Function disabled!\";",
        "W.langstring.ob1 = \"more..\";",
        "W.langstring.toime = \"To IME\";",
        "W.langstring.clear = \"Clear\";",
        "W.langstring.toclip = \"To clip\";",
        "W.langstring.close = \"Close\";",
        "W.langstring.space = \"Space\";",
        "W.langstring.k1 = \"Close this window!\";",
        "W.langstring.kb1 = \"Waiting for clipboard data...\";",
        "W.langstring.kb2 = \"Sending clip data to server...\";",
        "W.langstring.err1 = \"Login problem!\";",
        "W.langstring.err2 = \"Login problem, unexpected length!\";",
        "W.langstring.err3 = \"Login file not present!\";",
        "W.langstring.err4 = \"HTML5 Invalid credential!\";",
        "W.langstring.err5 = \"Login problem by web credentials!\";",
        "W.langstring.err6 = \"Login problem by user credentials!\";",
        "W.langstring.err7 = \"Login problem by pass credentials!\";",
        "W.langstring.err8 = \"Login problem by all credentials!\";",
        "W.langstring.err9 = \"Login problem - windows login or pass empty!\";",
        "W.langstring.err10 = \"Exception by credentials!\";",
        "W.langstring.err11 = \"Invalid web password!\";",
        "W.langstring.err12 = \"Logon Ticket expired!\";",
        "W.langstring.rds1 = \"Server not in allowed list!\";",
        "W.langstring.rds2 = \"Server outside of intranet!\";",
        "W.langstring.err20 = \"Exception by dimensions!\";",
        "W.langstring.err21 = \"RDP Client was not existing!\";",
        "W.langstring.err22 = \"Java VM memory on server to low: \";",
        "W.langstring.err23 = \"Hash was not recognized!\";",
        "W.langstring.err24 = \"Single logon failed!\";",
        "W.langstring.err25 = \"VNC disabled!\";",
        "W.langstring.err26 = \"HyperV disabled!\";",
        "W.langstring.err30 = \"Third part webserver IIS/Apache failure, check FAQ!\";",
        "W.langstring.err31 = \"Wrong computer name!\";",
        "W.langstring.err40 = \"Unexpected logon type!\";",
        "W.langstring.nla1 = \"Wrong Network Level Authentication credentials! (1)\";",
        "W.langstring.nla2 = \"Wrong Network Level Authentication credentials! (2)\";",
        "W.langstring.nla3 = \"CredSSP required by server!\";",
        "W.langstring.nla4 = \"Wrong Network Level Authentication credentials! (3)\";",
        "W.langstring.nla5 = \"Failed to connect: \";",
        "W.langstring.nla6 = \"Wrong Network Level Authentication credentials! (4)\";",
        "W.langstring.ka1 = \"KeyBoard\";",
        "W.langstring.ka2 = \"Left DoubleClick\";",
        "W.langstring.ka3 = \"Right Click\";",
        "W.langstring.ka4 = \"Move or Drag\";",
        "W.langstring.ka5 = \"Print (Ctrl+P)\";",
        "W.langstring.ka6 = \"From PC to Server\";",
        "W.langstring.ka7 = \"ClipBoard\";",
        "W.langstring.ka8 = \"From Server to PC\";",
        "W.langstring.ka9 = \"FileManager\";",
        "W.langstring.ka10 = \"Ctrl+Alt+Del\";",
        "W.langstring.ka11 = \"FullScreen\";",
        "W.langstring.zoom_out = \"Zoom-Out\";",
        "W.langstring.zoom_in = \"Zoom-In\";",
        "W.langstring.nl1 = \"Network Level Authentication\";",
        "W.langstring.ml1 = \"Connected!<br>Open session now!\";",
        "W.langstring.ml2 = \"Failure by cookies\";",
        "W.langstring.ownexl1 = \"Error: folder not available, not yet logged in?\";",
        "W.langstring.ownexl2 = \"Auto refresh in 3 sec.\";",
        "W.langstring.owngl1 = \"Click or drop files to upload\";",
        "W.langstring.owngl2 = \"No file has been transferred yet.\";",
        "W.langstring.owngl3 = \"Abort All\";",
        "W.langstring.owngl4 = \"Abort\";",
        "W.langstring.owngl5 = \"File Transfer\";",
        "W.langstring.owngl6 = \"File transfer in progress!\";",
        "W.langstring.owngl7 = \"Download marked files\";",
        "W.langstring.ownglu0 = \"Erase\";",
        "W.langstring.ownglu1 = \"File Name\";",
        "W.langstring.ownglu2 = \"Size\";",
        "W.langstring.ownglu3 = \"Action\";",
        "W.langstring.ownglu4 = \"Mark\";",
        "W.langstring.owngu1 = \"Click here to select your file!\";",
        "W.langstring.owngu2 = \"Uploading file, please wait..\";",
        "W.langstring.owngu3 = \"Aborted\";",
        "W.langstring.ownpu1 = \"UPLOADED\";",
        "W.langstring.dow1 = \"File extension not allowed\";",
        "W.langstring.dow2 = \"File size to big\";",
        "W.langstring.sa1 = \"Click on screen to grant access!\";",
        "W.langstring.sa2 = \"Wait, try to grant access...\";",
        "W.langstring.sa3 = \"Click on screen again!\";",
        "W.langstring.sa4 = \"Click to go back!\";",
        "W.langstring.olang1 = [ \"Language\", \"Locale\", \"Value\", \"Languages\" ];",
        "W.langstring.olang2 = { \"as_portal\":\"Portal\",\"as_browser\":\"Browser\",\"as_gateway\":\"Gateway\",\"en_us\":\"English (US)\",\"de_de\":\"German\",\"ru_ru\":\"Russian\",\"fr_fr\":\"French\",\"it_it\":\"Italian\",\"es_es\":\"Spanish\",\"de_ch\":\"German (Swiss)\",\"ja_ja\":\"Japanese\",\"ko_ko\":\"Korean\",\"kz_kz\":\"Kazakh\",\"bs_cy\":\"Bosnian (Cyrillic)\",\"bs_lt\":\"Bosnian (Latin)\",\"ar_ar\":\"Arabic\",\"be_be\":\"Belarusian\",\"bg_bg\":\"Bulgarian\",\"bn_bn\":\"Bengali\",\"cs_cs\":\"Czech\",\"cy_gb\":\"Welsh\",\"da_da\":\"Danish\",\"dv_dv\":\"Divehi\",\"el_el\":\"Greek\",\"en_ca\":\"English (Canada)\",\"en_gb\":\"English (UK)\",\"en_ie\":\"English (Ireland)\",\"en_in\":\"Engl. international\",\"es_mx\":\"Spanish (Mexico)\",\"et_et\":\"Estonian\",\"eu_es\":\"Spanish traditional\",\"fa_fa\":\"Persian\",\"fi_fi\":\"Finnish\",\"fo_fo\":\"Faroese\",\"fr_ch\":\"French (Swiss)\",\"fr_ca\":\"French (Canada)\",\"fr_be\":\"French (Belgium)\",\"ge_ge\":\"Georgian\",\"gu_gu\":\"Gujarati\",\"he_he\":\"Hebrew\",\"hi_hi\":\"Hindi\",\"hr_hr\":\"Croatian\",\"hu_hu\":\"Hungarian\",\"hy_hy\":\"Armenian\",\"ig_ig\":\"Igbo\",\"is_is\":\"Icelandic\",\"it_ch\":\"Italian (Swiss)\",\"iu_lt\":\"Inuktitut Latin (Canada)\",\"ka_ka\":\"Georgian\",\"kk_kk\":\"Kazakh\",\"km_km\":\"Khmer\",\"kn_kn\":\"Kannada (India)\",\"ky_ky\":\"Kyrgyz\",\"lb_lb\":\"Luxembourgish\",\"lo_lo\":\"Lao\",\"lt_lt\":\"Lithuanian\",\"lv_lv\":\"Latvian\",\"mi_mi\":\"Maori\",\"mk_mk\":\"Macedonian\",\"ml_ml\":\"Malayalam\",\"mn_mn\":\"Mongolian\",\"mr_mr\":\"Marathi\",\"mt_mt\":\"Maltese\",\"nb_nb\":\"Norwegian\",\"ne_ne\":\"Nepali\",\"nl_nl\":\"Dutch\",\"or_or\":\"Oriya\",\"ps_ps\":\"Pashto\",\"pa_pa\":\"Punjabi\",\"pl_pl\":\"Polish\",\"pa_pa\":\"Punjabi\",\"pt_br\":\"Portuguese (Brazil)\",\"pt_pt\":\"Portuguese\",\"ro_ro\":\"Romanian\",\"sah_ru\":\"Yakut (Russia)\",\"se_no\":\"Sami (Norway)\",\"se_se\":\"Sami (Sweden)\",\"sk_sk\":\"Slovak\",\"sl_sl\":\"Slovenian\",\"sq_sq\":\"Albanian\",\"sr_la\":\"Serbian Latin\",\"sr_sr\":\"Serbian Cyrillic\",\"sv_sv\":\"Swedish\",\"sy_sy\":\"Syriac\",\"ta_ta\":\"Tamil\",\"te_te\":\"Telugu\",\"th_th\":\"Thai\",\"tr_tr\":\"Turkish\",\"tt_tt\":\"Tatar (Russia)\",\"ug_ug\":\"Uyghur\",\"uk_uk\":\"Ukrainian\",\"ur_ur\":\"Urdu\",\"uz_uz\":\"Uzbek\",\"vi_vi\":\"Vietnamese\",\"wo_wo\":\"Wolof\",\"yo_yo\":\"Yoruba\",\"zh_zh\":\"Chinese Simplified\",\"zh_hk\":\"Chinese Hong Kong\",\"zh_mo\":\"Chinese Macao\",\"zh_sg\":\"Chinese Singapore\",\"zh_tw\":\"Chinese Traditional Taiwan\",\"nl_be\":\"Dutch (Belgium)\",\"ar_dz\":\"Arabic (Algeria)\",\"sa_hi\":\"Sanskrit (Hindi)\",\"ha_ha\":\"Hausa\",\"ta_cy\":\"Tajik\",\"ns_ns\":\"Sesotho sa Leboa\",\"bo_bo\":\"Tibetan\",\"as_as\":\"Assamese\",\"az_lt\":\"Azeri (Latin)\",\"az_cy\":\"Azeri (Cyrillic)\" };",
    };

    // Splits the remaining "~m~<length>~m~<payload>" frames into buffers[1], growing it as needed.
    // Stores the number of collected frames in count[0].
    private static String[] splitRemainingFrames(int index, String message, String[][] buffers, int[] count) {
        // The caller passes the index of the last filled slot, and splitFrames passes 0 after
        // filling buffers[1][0]. The increment therefore makes each call fill the next slot: 1,
        // then 2, and so on.
        index++;
        // index rises by exactly one per call, so it can only reach the current length and never
        // pass it, and a single doubling always gives room. buffers[1] needs at least one slot,
        // because doubling a zero length stays zero.
        if (index >= buffers[1].length) {
            // Doubling keeps the number of reallocations logarithmic in the frame count. For
            // example, a 4-slot array grows to 8 when the fifth frame (index 4) arrives.
            String[] grown = new String[buffers[1].length << 1];
            // The copy keeps every frame already stored in slots 0 to length-1, because the new
            // array starts with all slots null.
            for (int i = 0; i < buffers[1].length; i++) {
                grown[i] = buffers[1][i];
            }
            // The grown array reaches the caller by replacing the element of the caller's outer
            // array. Any reference to the old buffers[1] that was taken before this call still
            // points to the shorter array without the new frames.
            buffers[1] = grown;
        }
        // A remainder that does not begin with the marker is dropped: no slot is written for it,
        // and the method goes straight to recording the count.
        if (message.startsWith("~m~")) {
            // The digits are collected as text and parsed later, so a header with no digits yields
            // an empty string, and parsing it fails.
            String lengthText = "";
            int pos;
            char digit;
            // Same header scan as in splitFrames. It reads from position 3, accepts only '0' to
            // '9' (the checks > '/' and < ':' bound the ASCII digits) and stops at position 11.
            // That allows at most 8 digits, so the largest length, 99999999, fits in an int. If
            // the text ends during the digits, as in "~m~12", charAt throws. No handler exists in
            // this method, so the exception rises to the catch around the call in splitFrames.
            for (pos = 3; pos < 11 && (digit = message.charAt(pos)) > '/' && digit < ':'; pos++) {
                lengthText = lengthText + digit;
            }
            // The second marker must follow the last digit directly. Otherwise the frame is taken
            // as having no usable length.
            if (message.startsWith("~m~", pos)) {
                // rest holds this frame's payload followed by any frames after it.
                String rest = message.substring(pos + 3);
                try {
                    int length;
                    // An empty lengthText throws NumberFormatException, which is swallowed below,
                    // and the whole rest is stored. The strict < means another frame's text
                    // follows. When the length equals the remaining text exactly, the fall-through
                    // below stores the same characters.
                    if ((length = Integer.parseInt(lengthText)) < rest.length()) {
                        // Only the declared number of characters belongs to this frame. The rest
                        // of the text starts the next header.
                        buffers[1][index] = rest.substring(0, length);
                        // Recursing on the tail takes one frame per call. The returned array is
                        // buffers[1] (possibly grown deeper down), and count[0] is written only by
                        // the deepest call.
                        return splitRemainingFrames(index, rest.substring(length), buffers, count);
                    }
                } catch (Exception e) {}
                // This stores the last frame, or a frame whose length could not be parsed, as the
                // whole of rest. A declared length larger than the text is not enforced. For
                // example, "~m~9~m~abc" stores "abc".
                buffers[1][index] = rest;
            } else {
                // Without a second marker, everything after the digits becomes the frame. For
                // example, "~m~12xy" stores "xy".
                buffers[1][index] = message.substring(pos);
            }
        }
        // Runs once per call, but the deepest call's value is the one the caller sees, because
        // earlier calls return straight from the recursion above. It equals the number of slots
        // from 0 to index. For example, "~m~3~m~abc~m~2~m~de" leaves "abc" and "de" in slots 0 and
        // 1, and count[0] is 2.
        count[0] = index + 1;
        // The array is returned from the outer holder rather than a local copy, so the caller gets
        // the grown array if growth happened.
        return buffers[1];
    }

    // Unwraps a "~m~<length>~m~<payload>" framed message. A single frame is returned in buffers[0];
    // several concatenated frames are returned in buffers[1] with their number in count[0].
    public static String[] splitFrames(String message, String[][] buffers, int[] count) {
        // buffers[0] is a caller-owned array with at least one slot. Every single-message result
        // is written to element 0 and the same array is returned, so the next call overwrites it.
        // count[0] is left unchanged on these paths and may still hold the count from an earlier
        // multi-frame call.
        String[] single = buffers[0];
        // The outer try covers the header scan. A message that ends inside the header makes charAt
        // or substring throw, and the handler at the end turns that into the fixed marker result.
        try {
            // A message without the marker is passed through unchanged as a single result.
            if (!message.startsWith("~m~")) {
                single[0] = message;
                return single;
            }
            // The digits are collected as text so that a missing length can be detected when
            // parsing, not during the scan.
            String lengthText = "";
            int pos;
            char digit;
            // The scan starts after the marker and accepts '0' to '9' up to position 11, so the
            // length has at most 8 digits. For "~m~12~m~hello", it collects "12" and stops at
            // position 5.
            for (pos = 3; pos < 11 && (digit = message.charAt(pos)) > '/' && digit < ':'; pos++) {
                lengthText = lengthText + digit;
            }
            // If the digits are not followed directly by the second marker, the text after the
            // digits is the result. For example, "~m~x" yields "x", because the scan stops at once
            // at position 3.
            if (!message.startsWith("~m~", pos)) {
                single[0] = message.substring(pos);
                return single;
            }
            // The payload is stored before the length is checked. A failed parse or a failure in a
            // later frame then still leaves the full payload as the single result.
            single[0] = message.substring(pos + 3);
            // The inner try separates length problems, which fall back to the whole payload, from
            // header problems, which fall back to the marker.
            try {
                int length;
                // A declared length that covers the whole payload, or exceeds it, means one frame.
                // The declared size is not enforced, so "~m~10~m~abc" returns "abc".
                if ((length = Integer.parseInt(lengthText)) >= single[0].length()) {
                    return single;
                }
                // The first frame goes into buffers[1][0]. This slot must exist, because an empty
                // buffers[1] throws here and the catch below returns the whole payload instead.
                buffers[1][0] = single[0].substring(0, length);
                // index 0 marks the slot just filled. From here on, the result array and the frame
                // count come from splitRemainingFrames.
                return splitRemainingFrames(0, single[0].substring(length), buffers, count);
            } catch (Exception e) {
                return single;
            }
        } catch (Exception e) {
            // The fixed ".d." is returned when the first header itself cannot be read. For
            // example, a message that is exactly "~m~", or one that ends in its digits such as
            // "~m~12", makes charAt throw past the end of the text.
            single[0] = ".d.";
            return single;
        }
    }

}
