/*
 * Builds the title, menu, option and info screens into the inherited screens array, backed by a
 * SettingsStore whose items hold volumes, progress flags and toggles, then routes pause, back, the
 * 61440 key and toggle changes according to which of those screens is current. buildScreens must
 * run first: it sets ready, and the input handlers return early until then. Static state shared
 * with other classes covers the scrolling menu background, the tooltip screen, the cheat switch
 * and the soundPlayer queue, through which every signal and volume change passes. checkTransition
 * and setSoftLabels adjust labels, item enablement and music when the current screen changes.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// TitleScreen - builds the menu screens and handles menu navigation, sound signals and cheats.
public class TitleScreen extends GameCanvas implements ToggleListener {
	/**
	 * Kept apart from screens[2] so pauseGame, handleBack and onKeyEvent can read updatePending
	 * and call refreshStatus without a cast.
	 */
	private RaceScreen raceScreen;	
	private HighScoreMenuItem mainMenu;	
	private SettingsStore settingsStore;
	public static int stage;
	/**
	 * Background scroll state: tileRows is how many square tiles the menuback image stacks
	 * vertically, tileOffset cycles 0 to tileRows-1, and frameCounter counts down from frameDelay
	 * between steps.
	 */
	private static Image backgroundTile;
	private static int tileRows;
	private static int tileOffset;
	private static int frameCounter;
	private static int frameDelay=2;
	/**
	 * Static copies of the canvas size, set in the constructor, so the static drawBackground can
	 * use them.
	 */
	private static int screenWidth;
	private static int screenHeight;
	public static String version;
	public static boolean extraOption;
	/**
	 * Lets checkTransition play SIGNAL_START once on reaching the main menu; set back to true
	 * whenever a race is current or on the stack.
	 */
	private boolean firstRun=true;
	public static boolean pendingReturn;
	public static boolean sfxEnabled;
	public static BaseScreen tooltip;
	/**
	 * Number of cheatCode keys matched in a row; the array holds character codes, so each is
	 * compared with the raw key value.
	 */
	private int cheatIndex;
	private int[] cheatCode = {'2','7','9','4','3'};
	/**
	 * Toggled by key '4' after the code; while true, matchesFlag returns true for every code.
	 */
	public static boolean cheatActive;
	public static final Integer SIGNAL_START = new Integer(0);
	public static final Integer SIGNAL_COUNT = new Integer(1);
	public static final Integer SIGNAL_GO = new Integer(2);
	public static final Integer SIGNAL_CRASH = new Integer(3);
	public static final Integer SIGNAL_TRICK = new Integer(4);
	public static final Integer SIGNAL_COMBO = new Integer(5);
	public static final Integer SIGNAL_EXIT = new Integer(6);
	public static final int NEW_PLAY = 1;
	/**
	 * Created when the class loads, so playSignal and setVolumes work before any screen is built;
	 * release() closes it and sets it to null, after which those calls do nothing.
	 */
	public static CommandQueue soundPlayer=CommandQueue.create(SIGNAL_EXIT.intValue());// sound command queue
	
	// setup canvas
	public TitleScreen(GameView view){
		super(view);
		screenWidth=super.canvasWidth;
		screenHeight=super.canvasHeight;

		accentColor=0xFFFF00;
		super.lineHeight=19;
		
		GameCanvas.keyRepeat=false;
		
		// set graphics resource path
		ImageCache.setBasePath("/cross/res/");
		GameCanvas.frameTimeMs=65;

	}
	
	/**
	 * Only index 0 creates something, the loading screen, and returns -1; any other index returns
	 * 0.
	 */
	public int createScreen(int i){
	
		if(i==0){
			loadingScreen=new LoadingScreen();
			return -1;
		}
		return 0;
	}
	
	// build title menu screens
	public void buildScreens(){
		
		// init arrays
		super.screens = new Stage[0x1E];
		super.screenStack = new Stage[0x0C];		
		
		// set version
		version = "1.5.0";
		
		// prepare background
		backgroundTile=ImageCache.getImage("menuback");
		int tileSize=backgroundTile.getWidth();
		// Menuback tiles are square with the image's width as side, so for a 16x64 image tileRows
		// is 4; integer division drops a partial tile at the bottom.
		tileRows=backgroundTile.getHeight()/tileSize;
		
	
		// init settings	
		// create settings store
		settingsStore=new SettingsStore("cohe");
		
		settingsStore.addItem(0,9,0,1,1,0,1,isFullScreen());
	
		settingsStore.addItem(1,25,3,0x14,0x14,0,0x64,true);
		settingsStore.addItem(2,8,3,0x14,0x14,0,0x64,true);
		
		settingsStore.addItem(3,ItemNames.NONE,1,0,1,0,Integer.MAX_VALUE,false);
		settingsStore.addItem(4,ItemNames.NONE,1,0,1,0,Integer.MAX_VALUE,false);
		settingsStore.addSimpleItem(6,0xA,5,true);
		// The language row shows only while no language is loaded.
		settingsStore.addSimpleItem(5,0xB,19,ItemNames.languageCode==null);
		settingsStore.addSimpleItem(7,0x4C,27,true);
		settingsStore.addSimpleItem(8,0xC,-2,true);
		// Runs after every item is registered; the getSetting calls below read what it loads.
		settingsStore.load();
		
		GameData.instance.setSelectedIndex(getSetting(4));
		
		// Same volume step that onMenuChanged repeats when the volume items change.
		setVolumes(getSetting(1),getSetting(2));
		
		String bundle="/cross/res/text.lng";
		
		// prepare arrow images
		Image arrows=ImageCache.getImage("arrowud");
		int arrowWidth=arrows.getWidth();
		// The arrow image stacks four equal frames vertically, so a 32 pixel tall image gives 8
		// pixel cells; frames 0 and 1 become the up arrow and 2 and 3 the down arrow below.
		int arrowHeight=arrows.getHeight()>>2;
	
		if(ItemNames.languageCode==null){
			// prepare ok command graphic
			Image ok=ImageCache.getImage("ok");
			TiledSprite okIcon=new TimedSprite(ok,12,10,3);
			// Anchor (6,10) is the bottom centre of a 12x10 cell, so setPosition2 puts that point
			// 12 pixels from the left and 2 pixels above the bottom edge.
			okIcon.setAnchor(6,10);
			okIcon.setPosition2(12,super.canvasHeight-2);
		
			LanguageMenu langMenu;
			screens[19]=langMenu=new LanguageMenu(bundle,ImageCache.getImage("flags"),okIcon,true);
			
			langMenu.upArrow=new TimedSprite(arrows,arrowWidth,arrowHeight,5);
			// define animation order
			langMenu.upArrow.setFrameOrder(new int[]{0x00,1});
			
			langMenu.downArrow=new TimedSprite(arrows,arrowWidth,arrowHeight,5);
			langMenu.downArrow.setFrameOrder(new int[]{2,3});
			
			String locale=settingsStore.getString("LOCALE");
			// With no saved locale, screen 19 (the language menu) is queued as the next screen;
			// otherwise the saved locale's strings are loaded straight away.
			if(locale==null)nextIndex=19;
			else{
				ItemNames.loadStrings(bundle,locale);
			}
		}
		// init screens
		
		// race screen
		raceScreen=new RaceScreen();
		super.screens[2]=raceScreen;
		
		// main menu		
		
		ListView.setColors(0xFFFFFFEE, 0xFFFFC600, 0xFF909090);
		mainMenu=new HighScoreMenuItem(0,6);
		mainMenu.subtitleId=1;
		mainMenu.setItem(0,2,13);
		mainMenu.setItem(1,45,10);
		mainMenu.setItem(2,4,1);
		mainMenu.setItem(3,5,6);
		mainMenu.setItem(4,6,18);
		mainMenu.setItem(5,7,12);
		super.screens[0]=mainMenu;
		
		super.screens[10]=new SlotMenu(false);
		
		// options and toggles
		super.screens[1]=new OptionMenu(4,settingsStore,13,14,true);	

		// Vertical space kept free below the bordered screens: the soft key bar and 10 pixels more.
		int titleGap=(super.view.getSoftKeyHeight()+10);
		
		QuitScreen qs=new QuitScreen();
		qs.setBounds(10,5,super.canvasWidth-20,super.canvasHeight-titleGap);
		qs.upArrow=new TimedSprite(arrows,arrowWidth,arrowHeight,5);
		qs.upArrow.setFrameOrder(new int[]{0,1});

		qs.downArrow=new TimedSprite(arrows,arrowWidth,arrowHeight,5);
		qs.downArrow.setFrameOrder(new int[]{2,3});
		super.screens[28]=qs;
		
		BaseScreen helpScreen=new BaseScreen(5,28,false,true);
		helpScreen.setBounds(5,1,super.canvasWidth-10,super.canvasHeight-titleGap);
		helpScreen.upArrow=new TimedSprite(arrows,arrowWidth,arrowHeight,5);
		helpScreen.upArrow.setFrameOrder(new int[]{0,1});
		helpScreen.downArrow=new TimedSprite(arrows,arrowWidth,arrowHeight,5);
		helpScreen.downArrow.setFrameOrder(new int[]{2,3});
		super.screens[6]=helpScreen;

		
		BaseScreen aboutScreen=new BaseScreen(6,31,true,true);
		aboutScreen.setBounds(5,1,super.canvasWidth-10,super.canvasHeight-titleGap);
		aboutScreen.upArrow=new TimedSprite(arrows,arrowWidth,arrowHeight,5);
		aboutScreen.upArrow.setFrameOrder(new int[]{0,1});
		aboutScreen.downArrow=new TimedSprite(arrows,arrowWidth,arrowHeight,5);
		aboutScreen.downArrow.setFrameOrder(new int[]{2,3});
		super.screens[18]=aboutScreen;
		
		BaseScreen resultsPanel=new InfoPanel();
		resultsPanel.setBounds(10,5,super.canvasWidth-20,
				super.canvasHeight-titleGap);
		resultsPanel.upArrow=new TimedSprite(arrows,arrowWidth,arrowHeight,5);
		resultsPanel.upArrow.setFrameOrder(new int[]{0,1});
		resultsPanel.downArrow=new TimedSprite(arrows,arrowWidth,arrowHeight,5);
		resultsPanel.downArrow.setFrameOrder(new int[]{2,3});
		super.screens[4]=resultsPanel;
		
		ItemList itemList=new ItemList(0x1E,4,true);
		itemList.setItem(0,21,-2);
		itemList.setItem(1,4,1);
		itemList.setItem(2,5,6);
		itemList.setItem(3,47,23);
		super.screens[3]=itemList;
		
		super.screens[5]=new HighScoreNameEntry(0xFFFFFFEE,0xFFFFC600);
		
		super.screens[7]=new SlotMenu(true);
		
		// add one-shot screens...
		super.screens[11]=new OptionItem(0x14,18,19,this,1,true);
		super.screens[12]=new OptionItem(0x1D,18,19,this,0,true);
		super.screens[23]=new OptionItem(0x20,18,19,this,4,true);
		super.screens[27]=new OptionItem(0x4D,18,19,this,5,true);

		ItemList playMenu=new ItemList(2,3,true);
		playMenu.setItem(0,16,28);
		playMenu.setItem(1,0x21,7);
		stage=1;// default
		playMenu.setItem(2,12,-2);	
		super.screens[13]=playMenu;

		int itemIndex=0;
		ItemList raceEndMenu=new ItemList(ItemNames.NONE,extraOption?3:2,true);
		raceEndMenu.setItem(itemIndex++,0x48,-2);
		raceEndMenu.setItem(itemIndex++,0x2f,-3);
		super.screens[14]=raceEndMenu;
		
		ItemList replayEndMenu=new ItemList(ItemNames.NONE, 2, true);
		replayEndMenu.setItem(0,0x27,-2);
		replayEndMenu.setItem(1,0x2f,-3);
		super.screens[25]=replayEndMenu;
		
		super.screens[20]= new OptionItem(0x14,18,19,this,2,true);
		super.screens[21]=new OptionItem(0x14,18,19,this,3,true);
		super.screens[22]= new InfoScreen();

		tooltip=new BaseScreen(ItemNames.NONE,ItemNames.NONE,true,true);
		tooltip.setBounds(10,5,super.canvasWidth-20,
				super.canvasHeight-titleGap);
		tooltip.upArrow=new TimedSprite(arrows,arrowWidth,arrowHeight,5);
		tooltip.upArrow.setFrameOrder(new int[]{0,1});
		tooltip.downArrow=new TimedSprite(arrows,arrowWidth,arrowHeight,5);
		tooltip.downArrow.setFrameOrder(new int[]{2,3});
		super.screens[24]=tooltip;

		BaseScreen goalsScreen=new BaseScreen(ItemNames.NONE,ItemNames.NONE,true,true);
		// The goals screen starts below the boost image and leaves the hud image's height free at
		// the bottom: with heights 12 and 20 it gets y 12 and canvasHeight-32.
		int progressHeight=ImageCache.getImage("boost").getHeight();
		int reservedHeight=progressHeight+ImageCache.getImage("hud").getHeight();
		goalsScreen.setBounds(5,progressHeight,super.canvasWidth-10,
				super.canvasHeight-reservedHeight);
		goalsScreen.upArrow=new TimedSprite(arrows,arrowWidth,arrowHeight,5);
		goalsScreen.upArrow.setFrameOrder(new int[]{0,1});
		goalsScreen.downArrow=new TimedSprite(arrows,arrowWidth,arrowHeight,5);
		goalsScreen.downArrow.setFrameOrder(new int[]{2,3});
		super.screens[26]=goalsScreen;
		
		// Key, back and pause handlers return early until this is set, so no input reaches the
		// screens array while it is being filled.
		ready=true;
	}
	
	/**
	 * The two ids and two strings become the tooltip's title and body; tooltip is null until
	 * buildScreens has run.
	 */
	public static void setTooltip(int titleId, int textId,String titleText,String text){
		tooltip.titleId=titleId;
		tooltip.textId=textId;
		tooltip.titleText=titleText;
		tooltip.title=text;
	}
	
	public void pauseGame(){
		if(!ready){
			// A pause that comes before the screens exist is remembered; checkTransition clears the
			// flag on the main menu without playing the start signal.
			pendingReturn = true;
			return;
		}
		
		// Keys are cleared and music stopped on every pause once ready, even when one of the
		// checks below returns early.
		super.view.clearKeys();
		stopMusic();
		
		// Nothing more is done when screen 3 or 17 is already current or pending.
		if(currentIndex==3) return;
	
		if(currentScreen==screens[3]) return;
		
		if(currentScreen==screens[17] || currentIndex==17){ 
			return;
		}
		
		if((currentScreen==screens[2] || 
				currentScreen==screens[26]) && 
				raceScreen.updatePending){
			// Only the race screens with a pending update move to screen 3, repainted at once.
			navigateTo(3);
			super.view.repaintNow();
		}
	}
	
	public static void drawBackground(Graphics graphics){
		// With frameDelay 2 the counter runs 0, -1 (step and reset to 2), 1, 0, -1 (step), so the
		// offset advances once every three calls.
		frameCounter--;
		if(frameCounter<0){
			frameCounter=frameDelay;
			tileOffset=(++tileOffset)%tileRows;
		}
		// draw scrolling tile background
		int size=backgroundTile.getWidth();
		// Drawing the image shifted up by offset inside a size-square clip shows one tile row per
		// cell: size 16 and tileOffset 2 draw it 32 pixels higher, exposing its third tile.
		int offset=tileOffset*size;
		int clipX=graphics.getClipX();
		int clipY=graphics.getClipY();
		int clipW=graphics.getClipWidth();
		int clipH=graphics.getClipHeight();
		// Cells step by the tile size until they pass the screen edge; the last column and row may
		// overhang and are cut by the clip.
		for(int y=0; y < screenHeight; y+=size)
			for(int x=0; x < screenWidth;	x+=size){
				graphics.setClip(x, y, size, size);	
				graphics.drawImage(backgroundTile, x, y-offset, Graphics.TOP | Graphics.LEFT);
			}
		// The caller's clip is restored because each cell replaced it.
		graphics.setClip(clipX, clipY, clipW, clipH);		
	}
	
	/**
	 * Returns false when the back press was handled here and true when it was not; nothing is
	 * handled before ready.
	 */
	public boolean handleBack(){
		if(!ready) return false;
		
		if(currentScreen==screens[2]){
			raceScreen.refreshStatus();
			return false;
		}
		
		if(currentScreen==screens[14]||
				currentScreen==screens[25]||
				currentScreen==screens[4]){
			return false;
		}
		
		// Back on the main menu goes to screen 12; on the quit screen it reopens the main menu.
		if(currentScreen==screens[0]){
			navigateTo(12);
			return false;
		}
		
		if(currentScreen==screens[17])
			return false;
		
		if(currentScreen==screens[19])
			return false;
		
		if(currentScreen==screens[28]){
			openScreen(0);
			return false;
		}
		
		// Any remaining screen is treated as a ListView and given item -2; a screen of another
		// type throws ClassCastException, which is reported as unhandled.
		try{
			((ListView)currentScreen).selectItem(-2);
		}catch(Exception e){
			return true;// not handled
		}
		return false; // ok
	}
	
	public void onSignal(int signalType) {
		
		// Only signal type 1 is acted on; it pauses.
		if(signalType==1)
			pauseGame(); 

	}
	
	public void onValueChanged(int toggleId, boolean enabled) {
		// Only a switch to enabled triggers an action; disabling any toggle does nothing.
		if(!enabled) return;
		
		switch(toggleId){
			case(5):{
				// The busy total is level count plus one, matching the steps below: one after
				// saving and one per level, so with 3 levels the bar is given 4 and advanced 4
				// times before the final -1.
				showBusy(ItemNames.getString(0x56), GameData.instance.getCount()+1);
				
				// reset stage progress
				setSetting(3, 0);

				settingsStore.save();
				adjustBusy(1);
				
				// clear stats
				for(int i=GameData.instance.getCount()-1; i >= 0   ;--i){
					super.view.repaintNow();
					RecordList.deleteStore("ghe"+String.valueOf(i));
					GameData.instance.getLevel(i).clear();
					
					adjustBusy(1);
				}
				
				adjustBusy(-1);
			}
			break;
			case(2):
			case(3):{
				// remove stats
				Description description=GameData.instance.getDescription();
				showBusy(ItemNames.getString(0x56), 2);
				adjustBusy(1);
				// Toggle 2 removes the current entry; toggle 3 passes null instead.
				description.records.remove(toggleId==2?description.entry:null);
				adjustBusy(1);
				adjustBusy(-1);
				if(toggleId==2){
					// After removing the entry, an empty record list sends the player back to the
					// main menu instead of the previous screen.
					if(description.records.getCount()==0){
						openScreen(0);			
					}else{
						navigateTo(-2);
					}	
				}else{
					navigateTo(-2);
				}
			}
			break;
		case(4):{
			navigateTo(-3);
		}
		break;
		case(0):{
			stopMusic();
			navigateTo(-1);
		}	
		break;
		}

	}
	
	public void drawHud(Graphics graphics) {
		if(GameCanvas.statusMessage!=null){
			graphics.setColor(0xFFFFFFF);
			graphics.setFont(Font.getDefaultFont());
			// Draws the status message, set by the cheat code and cleared by setSoftLabels, 2
			// pixels above the bottom edge.
			graphics.drawString(GameCanvas.statusMessage, 5,super.canvasHeight-Font.getDefaultFont().getHeight()-2, Graphics.TOP | Graphics.LEFT);
		} 

	
	}
	
	public void onKeyEvent(int key) {
		if(!ready)
			return;
	
		// all keys are sent to the base handler except this one
		if(key==61440){
			// Away from the race screens the key acts on the menus; on screens 2 and 26 it only
			// leads to screen 3 while an update is pending.
			if(currentScreen!=screens[2]&&
					currentScreen!=screens[26]){
	
				// let language menu handle the key
				if(currentScreen==screens[19]){
					((LanguageMenu)screens[19]).applyLocale();
					return;
				}
				
				if(currentScreen==screens[4]){
					navigateTo(-2);
					return;
				}
				
				// On the quit screen, if screen 2 cannot be opened it is navigated to instead;
				// either way the selected item is then activated when the current screen is a
				// list.
				if(currentScreen==screens[28] && !openScreen(2))
					navigateTo(2);
				
				try{
					((ListView)currentScreen).activateSelected();
				}catch(Exception e){
					// not a list screen, ignore
				}
				return;
			}
			if(raceScreen.updatePending) 
				navigateTo(3);
			return;
		}
		
		super.onKeyEvent(key);
	
	}	

	public void checkTransition(){
		if(currentScreen==screens[0]){
			// A pause remembered before ready suppresses the start signal, and firstRun is cleared
			// so it will not play later either.
			if(pendingReturn){
				
				firstRun=false;
				pendingReturn=false;
			}
			
			else if(firstRun){
				playSignal(SIGNAL_START);
				firstRun=false;
			}
			return;
		}
		
		// settings screen?
		if(currentScreen==screens[1]){
			// Item 7 is enabled only when some progress flag is set and no race is on the stack;
			// item 1 is disabled during a race.
			setItemEnabled(7,getSetting(3)!=0 && !isRaceOnStack());
			setItemEnabled(1, !isRaceOnStack());
		}
		
		if(currentScreen==screens[28]){
			super.view.setLeftLabel(null);
			super.view.setRightLabel(null);
		}
	
		// The remaining steps run only when the race screen is current or on the stack.
		if(currentScreen!=screens[2] && !isRaceOnStack()){ 
			return; 
		}
		
		stopMusic();
		
		// 100 ms pause after stopping music; an interrupt is ignored.
		try {	Thread.sleep(100);
		} catch(Exception ex){}
		
		
		firstRun=true;
		super.view.setLeftLabel(null);
		super.view.setRightLabel(null);
		
		if(currentScreen==screens[2]||currentScreen==screens[26])
			super.view.setLabelsHidden(true);
	}

	// update the soft key labels
	public void setSoftLabels(){ 
		
		// Clearing the status message here means a cheat message stays on screen until the next
		// label update.
		statusMessage=null;
	
		GameView view=super.view;
		
		if(currentScreen==screens[2]){
			view.setLeftLabel(ItemNames.getString(0x4F));
			super.view.setLabelsHidden(true);
			return;
		}
		
		if(currentScreen==screens[26]){
			super.view.setLabelsHidden(true);
			view.setLeftLabel(ItemNames.getString(0x4F));
			view.setRightLabel(ItemNames.getString(0xC));
			return;
		}
		
		if(currentScreen==screens[28]) 
			return;
	
		// labels and titles	
		view.setLeftLabel(ItemNames.getString(0xF));
		view.setRightLabel(ItemNames.getString(0xC));
		super.view.setLabelsHidden(false);
		
		if(currentScreen==screens[0]){
			view.setRightLabel(ItemNames.getString(7));
			return;
		}
		
		if(currentScreen==screens[3]){
			view.setRightLabel(ItemNames.getString(0x15));
			return;
		}
		
		if(currentScreen==screens[14]||currentScreen==screens[25]){
			view.setRightLabel(null);
			return;
		}
			

		if(currentScreen==screens[5]){
			view.setLeftLabel(null);
			view.setRightLabel(ItemNames.getString(0x2E));
			return;
		}
		
		if(currentScreen==screens[19] ||
			currentScreen == screens[9] || 
			currentScreen == screens[8] )
		{
			view.setLeftLabel(null);
			view.setRightLabel(null);
			return;	
		}
		
	
		if(currentScreen==screens[4]){
			view.setLeftLabel(ItemNames.getString(0x37));
			view.setRightLabel(null);
			return;		
		}
		
		if(currentScreen==screens[24]||
				currentScreen==screens[18]||
				currentScreen==screens[6]){
			view.setLeftLabel(null);
			return;	
		}	
	}
	
	// cheat codes!
	public void checkCheat(int key){
		if(!ready) return;

		if(currentScreen!=screens[18])
			return;
		
		// Each key matching the next code entry advances the index, and any other key resets it to
		// 0. Once all five have matched, the next key picks cheat 1 to 4 and the index resets
		// whatever key it is.
		if(cheatIndex<cheatCode.length){
			if(key==cheatCode[cheatIndex])
				cheatIndex++;
			else
				cheatIndex=0;
		}else{
			cheatIndex=0;
			
			int cheat=0;
			
			switch(key){
			case('1'):cheat=1;break;
			case('2'):cheat=2;break;
			case('3'):cheat=3;break;
			
			case('4'):
				int cheatNumber=4;
				cheatActive=!cheatActive;
				// Cheat 4 only flips cheatActive in memory; nothing is saved.
				statusMessage="CHEAT"+cheatNumber + (cheatActive?":  activated":": cleared");
				return;
			}
			
			if(cheat>0){
				
				// If all bits of this cheat are already set they are cleared, else all are set:
				// bits 0b0110 with flags 0b0010 give 0b0110.
				int gflags=GameData.cheatBits[cheat - 1];
				int flags=getSetting(3);
				if((flags & gflags) == gflags){
					statusMessage="CHEAT"+cheat + ":  cleared";
					flags &= ~gflags;
				}else{
					statusMessage="CHEAT"+cheat + ":  activated";
					flags |= gflags;	
				}
				
				setSetting(3, flags);
				// Saved at once so the changed flags survive a restart.
				saveSettings();
			}
		}
	}
	
	public int getSetting(int i) { return settingsStore.getItemValue(i);}
	

	public boolean hasFlag(int code){
		int flags = getSetting(3);
		return matchesFlag(code, flags);
	}
	
	public boolean matchesFlag(int code, int flags){
		int gflags=GameData.cheatFlags[code];
		 // True when every bit of the code's mask is set: mask 0b101 matches flags 0b111 but not
		 // 0b100.
		 return cheatActive || (flags & gflags)==gflags;
	}
	
	public final boolean isStageDone(int stage){
		// The last stage, index count-1, is never reported done; otherwise bit stage of setting 3
		// decides, so stage 2 is done when flags hold 0b100.
		return stage != (GameData.instance.getCount() - 1) && 
				((1 << stage) & getSetting(3))!=0;
	}
	
	public void setSetting(int i,int value)
	{ settingsStore.setItemValue(i,value);}
	
	public String getString(String s){ return settingsStore.getString(s);}
	public void setString(String s1,String s2){ settingsStore.putString(s1,s2);}
	public void setItemEnabled(int i, boolean flag)
	{	settingsStore.getItem(i).enabled=flag;}
	
	
	public void onMenuChanged(int i)
	{
		// Menu items 1 and 2 re-apply both volumes, setting 1 as music and 2 as sound; item 1 also
		// plays the start signal when no race is on the stack.
		if(i ==1 || i==2){
			setVolumes(getSetting(1),getSetting(2));	
			if(i == 1 && !isRaceOnStack())playSignal(TitleScreen.SIGNAL_START);
		}
	}

	private boolean isRaceOnStack(){
		// Compares by identity only the first stackSize entries.
		for(int i=0; i < stackSize; i++){
			if(screenStack[i]==screens[2])return true;
		}
		return false;
	}
	
	// save settings to storage
	public void saveSettings(){ 
		settingsStore.save();	
	}
	
	public static void stopMusic(){
		// These three static helpers check for null because release clears soundPlayer.
		if(soundPlayer!=null) soundPlayer.stopPlaying();
	}
	
	public static void playSignal(Integer commandId){
		if(soundPlayer!=null) soundPlayer.play(commandId);
	}
	
	public static void setVolumes(int music, int sound){
		if(soundPlayer!=null) soundPlayer.setVolumes(music, sound);
	}
	

	public void release(){
		// shut down sound command queue
		
		if(soundPlayer != null){
			// The queue is stopped and dropped before the base class releases.
			soundPlayer.stop();
			soundPlayer=null;
		}
		super.release();
	}

	public boolean isFullScreen() {
		return true;
	}
	
	public void vibrate(int duration){
		// Vibration runs only when setting 0 is non-zero; isFullScreen supplies that item's
		// starting value.
		if(getSetting(0) != 0){
			getHost().getDisplay().vibrate(duration);
		}

	}

}
