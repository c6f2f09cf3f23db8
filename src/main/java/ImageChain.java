/*
 * Runs a snake game on a cell grid inside an applet. init reads every setting from applet
 * parameters and builds a half-transparent grid image and an off-screen buffer. run loads the
 * sprites through a MediaTracker on the game thread, then loops: it paints, steps the snake,
 * updates the timer and opens the win or lose page. keyDown sets the direction and starts motion,
 * a click on the single button resets the game and starts the timer, and paint draws each frame
 * into the buffer before copying it to the screen. gameState, moving, startTime and score are
 * shared between the game thread and the event handlers.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class ImageChain extends Applet implements Runnable
{
	/**
	 * A path that starts with NONE, in any case, skips loading; paint then fills the panel with
	 * panelBg instead of tiling an image.
	 */
	String bgImagePath = "";
	/**
	 * Only the exact word none, in any case, skips the title image.
	 */
	String titleImagePath = "";
	Image bgImage = null;
	Image titleImage = null;
	Thread gameThread = null;
	int width, height;
	/**
	 * Sleep between frames in run, and so also the time between two snake steps.
	 */
	int delayMs = 200;
	Color panelBg;
	Color panelFg;
	Color buttonBg;
	Color buttonFg;
	int rows = 4;
	int cols = 4;
	int cellPixelWidth;
	int cellPixelHeight;
	AudioClip eatSound;
	AudioClip crashSound;
	String eatFile, crashFile;
	/**
	 * Resolved against the document base; the word none turns off navigation, so gameState stays 1
	 * and the win text stays up until New is clicked.
	 */
	String winUrl = "";
	String winTarget = "";
	String loseUrl = "";
	String loseTarget = "";
	int winLength = 10;
	/**
	 * Held in seconds after init converts it from the minutes given in the parameter.
	 */
	long maxTime = -1;
	Image backBuffer = null;
	Graphics backGraphics = null;
	/**
	 * Index into buttons, or -1. mouseMove sets it, paint draws that button with a red border, and
	 * mouseDown treats it as the clicked button.
	 */
	int hoveredButton = -1;
	Rectangle[] buttons = new Rectangle[1];
	String[] buttonLabels = {"New"};
	boolean mouseOver = false;
	int gridPixelWidth;
	int gridPixelHeight;
	int cellWidth;
	int cellHeight;
	/**
	 * 0 while playing or idle, 1 after a win, 2 after a loss.
	 */
	int gameState = 0;
	/**
	 * Starts at 1 because the head counts as length; each piece of food adds one.
	 */
	int score = 1;
	int bestScore = 0;
	String lengthText;
	String winText;
	String loseText;
	String recordText;
	/**
	 * While positive, paint shows only the registration screen and mouseDown turns any click into
	 * the registration link.
	 */
	int registerCountdown = 0;
	int gridX = 0;
	int gridY = 0;
	String timerText = "00:00:00";
	int timerX = 0;
	int timerY = 0;
	long startTime = 0;
	long nowTime = 0;
	long elapsedSeconds = 0;
	MediaTracker mediaTracker;
	int loadingMode = 1;
	boolean imagesLoaded = false;
	int titleX = 0;
	int titleY = 0;
	boolean registered = false;

	/**
	 * Only the four arrow keys move the snake; with any other key stored here, moveSnake returns
	 * without a step.
	 */
	int pendingKey = Event.UP;
	Vector<SnakeCell> snake = new Vector<SnakeCell>();
	SnakeCell food;
	/**
	 * Indexed by direction: 0 up, 1 down, 2 left, 3 right. run loads four entries, so the headfile
	 * and bodyfile parameters must each name at least four files.
	 */
	String[] headFiles = new String[4];
	Image[] headImages = new Image[4];
	int headDirection = 0;
	String[] bodyFiles = new String[4];
	Image[] bodyImages = new Image[4];
	String targetFile;
	Image targetImage = null;
	Color gridBg = Color.white;
	Image gridImage = null;
	/**
	 * Set by keyDown and cleared on a crash, a win, a timeout or New; run calls moveSnake only
	 * while it is true.
	 */
	boolean moving = false;
	boolean registrationShown = false;

	/**
	 * Almost every parameter is required: a missing one gives null, and the trim or parse call on
	 * it throws. Positions and colours are space-separated integers; file lists and links are
	 * separated by a vertical bar.
	 */
	public final void init()
	{
		super.init(); 
		width = size().width;
		height = size().height;
		checkRegistration();
		delayMs = new Integer(getParameter("delay")).intValue();
		loadingMode = Integer.parseInt(getParameter("loading"));
		targetFile = getParameter("target");
		headFiles = splitTokens(getParameter("headfile").trim());
		bodyFiles = splitTokens(getParameter("bodyfile").trim());
		eatFile = getParameter("eatfile");
		crashFile = getParameter("crashfile");

		// startpos is "x y" for the top-left corner of the New button, which is always 50 by 20
		// pixels.
		int[] ary = parseInts(getParameter("startpos"));
		buttons[0] = new Rectangle(ary[0], ary[1], 50, 20);

		ary = parseInts(getParameter("gamepos"));
		gridX = ary[0];
		gridY = ary[1];

		ary = parseInts(getParameter("titlepos"));
		titleX = ary[0];
		titleY = ary[1];

		ary = parseInts(getParameter("timerpos"));
		timerX = ary[0];
		timerY = ary[1];

		bgImagePath = getParameter("bgimage").trim();
		titleImagePath = getParameter("titleimage").trim();

		// Each colour parameter is "r g b" with three integers from 0 to 255.
		ary = parseInts(getParameter("panelbg"));
		panelBg = new Color(ary[0], ary[1], ary[2]);
		ary = parseInts(getParameter("panelfg"));
		panelFg = new Color(ary[0], ary[1], ary[2]);

		ary = parseInts(getParameter("buttonbg"));
		buttonBg = new Color(ary[0], ary[1], ary[2]);
		ary = parseInts(getParameter("buttonfg"));
		buttonFg = new Color(ary[0], ary[1], ary[2]);

		// Both winlink and loselink must have the form "url|target", because the second part is
		// read without a check.
		String[] links = splitTokens(getParameter("winlink").trim());
		winUrl = links[0];
		winTarget = links[1];
		links = splitTokens(getParameter("loselink").trim());
		loseUrl = links[0];
		loseTarget = links[1];

		rows = new Integer(getParameter("row")).intValue();
		cols = new Integer(getParameter("col")).intValue();
		cellPixelWidth = new Integer(getParameter("gridwidth")).intValue();
		cellPixelHeight = new Integer(getParameter("gridheight")).intValue();
		winLength = new Integer(getParameter("winlen")).intValue();
		maxTime = new Integer(getParameter("maxtime")).intValue();

		// Example: maxtime 5 gives 300 seconds, and 0 or a negative value gives 36000 seconds, ten
		// hours.
		if (maxTime <= 0)
		{
			maxTime = 36000;
		}
		else
		{
			maxTime = maxTime * 60;
		}

		buttonLabels[0] = getParameter("NewGameText");

		if (getParameter("LengthText")!=null)
		{
			lengthText = getParameter("LengthText").trim();
		}
		else
		{
			lengthText = "";
		}

		if (getParameter("RecordText")!=null)
		{
			recordText = getParameter("RecordText").trim();
		}
		else
		{
			recordText = "";
		}

		winText = getParameter("WinText");
		loseText = getParameter("LoseText");
		eatSound = getAudioClip(getDocumentBase(), eatFile);
		crashSound = getAudioClip(getDocumentBase(), crashFile);

		// The grid's pixel size comes from the cell count times the cell size. Example: 20 columns
		// of 16 pixels give 320 pixels.
		setGridSize(cols * cellPixelWidth, rows * cellPixelHeight, cellPixelWidth, cellPixelHeight);
		placeFood();
		snake.removeAllElements();
		snake.addElement(new SnakeCell(rows, cols));
		snake.elementAt(0).direction = 0;

		ary = parseInts(getParameter("gamebg"));
		gridBg = new Color(ary[0], ary[1], ary[2]);
	    // Packs the gamebg colour as ARGB with alpha 0x80, so the grid area lets about half of the
	    // background show through.
	    int rgb = 0x80000000 | ((ary[0] & 0xff) << 16) | ((ary[1] & 0xff) << 8) | (ary[2] & 0xff);
	    int pix[] = new int[gridPixelWidth * gridPixelHeight];

	    for (int y = 0; y < gridPixelHeight; y++)
	    {
	        for (int x = 0; x < gridPixelWidth; x++)
	        {
	            pix[(y * gridPixelWidth) + x] = rgb;
	        }
	    }

	    // Each row in pix is gridPixelWidth values long, so the scan size equals the width and the
	    // offset is 0.
	    gridImage = createImage(new MemoryImageSource(gridPixelWidth, gridPixelHeight, pix, 0, gridPixelWidth));

	    // wait until the grid image reports its size
	    do
	    {
	    }
	    while((gridImage.getWidth(this) < 0) || (gridImage.getHeight(this) < 0));

	    repaint();
	    // The back buffer covers the whole applet; paint draws every layer into it and copies it
	    // to the screen in one drawImage.
	    backBuffer = createImage(width,height);
	    backGraphics = backBuffer.getGraphics();
	    resize(width,height); 
	}

	/**
	 * Starts at most one game thread; after stop clears gameThread, a later start creates a new
	 * one.
	 */
	public final void start()
	{
		if (gameThread == null)
		{
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public final void stop()
	{
		if ((gameThread != null) && gameThread.isAlive())
		{
			// The loop in run also ends once gameThread no longer refers to the running thread, so
			// clearing the field stops a thread even if it is not alive here.
			gameThread.stop();
		}
		gameThread = null;
	}

	public final void run()
	{
		int i;

		// Loading runs only on the first thread; imagesLoaded stays true, so a restart skips it.
		// Tracker IDs are 0 to 3 for heads, 4 to 7 for bodies, 8 for the target and 9 for the
		// background. The title image shares ID 0 with the first head.
		if (!imagesLoaded)
		{
			Graphics g = getGraphics();

			mediaTracker = new MediaTracker(this);

			for (i = 0; i < headImages.length; i++)
			{
				// With loading mode 1, each file name is drawn straight onto the screen while it
				// loads, because paint draws nothing until imagesLoaded is set.
				if (loadingMode == 1)
				{
					g.setColor(Color.white);
					g.fillRect(0, 0, width, height);
					g.setColor(Color.black);
					g.drawString("Loading \"" + headFiles[i] + "\"...", 4, 29);
				}

				headImages[i] = getImage(getDocumentBase(), headFiles[i]); 
				mediaTracker.addImage(headImages[i], i);
				waitForImage(i);
			}

			for (i = 0; i < bodyImages.length; i++)
			{
				if (loadingMode == 1)
				{
					g.setColor(Color.white);
					g.fillRect(0, 0, width, height);
					g.setColor(Color.black);
					g.drawString("Loading \"" + bodyFiles[i] + "\"...", 4, 29);
				}

				bodyImages[i] = getImage(getDocumentBase(), bodyFiles[i]); 
				mediaTracker.addImage(bodyImages[i], 4 + i);
				waitForImage(4 + i);
			}

			if (loadingMode == 1)
			{
				g.setColor(Color.white);
				g.fillRect(0, 0, width, height);
				g.setColor(Color.black);
				g.drawString("Loading \"" + targetFile + "\"...", 4, 29);
			}

			targetImage = getImage(getDocumentBase(), targetFile); 
			mediaTracker.addImage(targetImage, 8);
			waitForImage(8);

			if (!bgImagePath.trim().toUpperCase().startsWith("NONE"))
			{
				if (loadingMode == 1)
				{
					g.setColor(Color.white);
					g.fillRect(0, 0, width, height);
					g.setColor(Color.black);
					g.drawString("Loading background \"" + bgImagePath + "\"...", 4, 29);
				}

				bgImage = getImage(getDocumentBase(), bgImagePath);
				mediaTracker.addImage(bgImage, 9);
				waitForImage(9);
				// A file that failed to load has no size to tile by, so it is treated as "none".
				if (mediaTracker.isErrorID(9))
				{
					bgImage = null;
				}
			}

			if (titleImagePath.equalsIgnoreCase("none"))
			{
				titleImage = null;
			}
			else
			{
				if (loadingMode == 1)
				{
					g.setColor(Color.white);
					g.fillRect(0, 0, width, height);
					g.setColor(Color.black);
					g.drawString("Loading \"" + titleImagePath + "\"...", 4, 29);
				}

				titleImage = getImage(getDocumentBase(), titleImagePath);
				mediaTracker.addImage(titleImage, 0);
				waitForImage(0);
			}

			resize(width, height);
			repaint();
			imagesLoaded = true;
		}
		System.gc();

		// Every 1000 frames or so the loop asks for a garbage collection.
		int count = 0;
		Graphics g = getGraphics();

		while (Thread.currentThread() == gameThread)
		{
			if (count++ > 1000)
			{
				count = 0;
				System.gc();
			}
			// Each frame is drawn by calling paint directly with the screen Graphics instead of
			// through repaint.
			paint(g);
	      	try
	      	{
	        	Thread.sleep(delayMs);
	      	}
	      	catch(InterruptedException e)
	      	{
	      	}

	      	if (moving)
	      	{
	      		moveSnake();
	      	}

	      	// startTime is non-zero only after New is clicked. Without that click, neither this
	      	// time limit nor the win check in paint applies. Example: 3725 elapsed seconds give 1
	      	// hour, 2 minutes and 5 seconds, shown as 01:02:05.
	      	if (startTime > 0)
	      	{
	              nowTime = System.currentTimeMillis();
	              elapsedSeconds = (nowTime - startTime)/1000;
	              int hours = (int)(elapsedSeconds / 3600);
	              int minutes = (int)((elapsedSeconds % 3600) / 60);
	              int secs = (int)(elapsedSeconds % 60);
	              String s = "";

	              if (hours < 10)
	              {
	              	s += "0" + hours + ":";
	              }
	              else
	              {
	              	s += hours + ":";
	              }

	              if (minutes < 10)
	              {
	              	s += "0" + minutes + ":";
	              }
	              else
	              {
	              	s += minutes + ":";
	              }

	              if (secs < 10)
	              {
	              	s += "0" + secs;
	              }
	              else
	              {
	              	s += secs + "";
	              }

	              timerText = s;

	              // The limit is exceeded only when the time is strictly greater. Example: with
	              // maxTime 300 the game is lost at 301 seconds.
	              if ((gameState == 0) && (elapsedSeconds > maxTime))
	              {
	              	gameState = 2;
	              	moving = false;
	              	startTime = 0;
	              }
	      	}

	      	// After opening the win page, gameState returns to 0. startTime is already 0, so paint
	      	// does not detect the same win again.
	      	if (gameState == 1)
	      	{
	      		if (!winUrl.equalsIgnoreCase("none"))
	      		{
	      			startTime = 0;

	                try
	                {
	                    URL url = new URL(getDocumentBase(), winUrl);
	                    getAppletContext().showDocument(url, winTarget);
	                }
	                catch (Exception e)
	                {
	                    e.printStackTrace();
	                }
	      			gameState = 0;
	      		}
	      	}
	      	if (gameState == 2)
	      	{
	      		if (!loseUrl.equalsIgnoreCase("none"))
	      		{
	      			startTime = 0;

	                try
	                {
	                    URL url = new URL(getDocumentBase(), loseUrl);
	                    getAppletContext().showDocument(url, loseTarget);
	                }
	                catch (Exception e)
	                {
	                    e.printStackTrace();
	                }
	      			gameState = 0;
	      		}

	      	}

	      	// Unregistered copies show a countdown during the first 20 seconds of every tenth
	      	// minute. Example: at second 15 registerCountdown is 5. From second 19 onward it is
	      	// below 3, and the registration page opens unless the user has already clicked it.
	      	if (!registered)
	      	{
	      		Date systemDate = new Date();
	      		if (((systemDate.getMinutes() % 10) == 0) && (systemDate.getSeconds() <= 20))
	      		{
	      			registerCountdown = 20 - systemDate.getSeconds();

	      			if ((registerCountdown < 3) && (!registrationShown))
	      			{
	                    try
	                    {
	                        URL url = new URL(getDocumentBase(), "http://www.vendor.example/cgi-bin/unregistered.cgi?p=ImageChain");
	                        getAppletContext().showDocument(url);
	                    }
	                    catch (Exception e)
	                    {
	                        e.printStackTrace();
	                    }
	      			}
	      		}
	      		else
	      		{
	      			registerCountdown = 0;
	      		}
	      	}
		}
	}


	/**
	 * Splits on spaces and parses each token; repeated spaces give no empty tokens, and a
	 * non-number throws NumberFormatException. Example: "10 20 30" gives {10, 20, 30}.
	 */
	final int[] parseInts(String s)
	{
		StringTokenizer st = new StringTokenizer(s, " ");
		int[] ary = new int[st.countTokens()];

		for (int i = 0; i < ary.length; i++)
		{
			ary[i] = Integer.parseInt(st.nextToken());
		}
		return ary;
	}


	/**
	 * Splits on vertical bars and drops empty fields. Example: "a.gif|b.gif" gives two names, but
	 * "page.html|" gives only one.
	 */
	final String[] splitTokens(String s)
	{
		StringTokenizer st = new StringTokenizer(s, "|");

		String[] ary = new String[st.countTokens()];

		for (int i = 0; i < ary.length; i++)
		{
			ary[i] = st.nextToken();
		}
	return ary;
	}


	public final Dimension preferredSize()
	{
		return new Dimension(width, height);
	}


	/**
	 * After a reroll, setting i to -1 makes the loop increment restart the scan at 0, so the new
	 * spot is checked against every snake cell again.
	 */
	final void placeFood()
	{
		food = new SnakeCell(rows, cols);

		for(int i = 0; i < snake.size();i++)
		{
			if ((food.row == snake.elementAt(i).row) &&
					(food.col == snake.elementAt(i).col))
			{
				food.row = (int)(Math.random()*rows);
				food.col = (int)(Math.random()*cols);
				i = -1;
			}
		}
	}


	/**
	 * Copies from the tail toward the head, so each cell takes its predecessor's old position
	 * before that is overwritten. Example: (5,5),(5,4),(5,3) become (5,5),(5,5),(5,4), and
	 * moveSnake then moves the head.
	 */
	final void shiftBody()
	{
		for(int i = (snake.size()-1);i >= 1;i--)
		{
			snake.elementAt(i).row = snake.elementAt(i-1).row;
			snake.elementAt(i).col = snake.elementAt(i-1).col;
		}
	}


	/**
	 * Synchronized with paint and mouseDown, so a frame never draws a half-moved snake and New
	 * never resets it mid-step.
	 */
	final synchronized void moveSnake()
	{
		int newRow = snake.elementAt(0).row;
		int newCol = snake.elementAt(0).col;

		if (pendingKey == Event.UP)
		{
			newRow--;
			headDirection = 0;
		}
		else if (pendingKey == Event.DOWN)
		{
			newRow++;
			headDirection = 1;
		}
		else if (pendingKey == Event.LEFT)
		{
			newCol--;
			headDirection = 2;
		}
		else if (pendingKey == Event.RIGHT)
		{
			newCol++;
			headDirection = 3;
		}
		else
		{
			return;
		}

		// Leaving the grid on any side ends the game as a loss.
		if ((newRow < 0) || (newRow >= rows) ||
				(newCol < 0) || (newCol >= cols))
		{
			crashSound.play();
			gameState = 2;
			moving = false;
			return;
		}

		// The tail cell counts as an obstacle even though it would move away on this step.
		// Pressing the reverse direction hits the second cell and ends the game.
		for (int i = 0; i < snake.size(); i++)
		{
			if ((newRow == snake.elementAt(i).row) &&
					(newCol == snake.elementAt(i).col))
			{
				crashSound.play();
				gameState = 2;
				moving = false;
				return;
			}
		}

		// When the head reaches the food, a new head cell is inserted at the target and nothing
		// shifts, so the length grows by one. Otherwise shiftBody drags the body one cell forward.
		if ((newRow == food.row) && (newCol == food.col))
		{
			eatSound.play();
			snake.insertElementAt(new SnakeCell(rows, cols), 0);
			snake.elementAt(0).row = newRow;
			snake.elementAt(0).col = newCol;
			placeFood();
			score++;
		}
		else
		{
			shiftBody();
		}
		snake.elementAt(0).direction = headDirection;
		snake.elementAt(0).row = newRow;
		snake.elementAt(0).col = newCol;

		// Each body cell's direction comes from its offset to the cell ahead, using the head's
		// numbering. Example: a cell at row 5 behind a cell at row 4 differs by 1, so it gets 0
		// (up).
		for (int i = 1; i < snake.size(); i++)
		{
			if ((snake.elementAt(i).row - snake.elementAt(i-1).row) == 1)
			{
				snake.elementAt(i).direction = 0;
			}
			else if ((snake.elementAt(i).row - snake.elementAt(i-1).row) == -1)
			{
				snake.elementAt(i).direction = 1;
			}
			else if ((snake.elementAt(i).col - snake.elementAt(i-1).col) == 1)
			{
				snake.elementAt(i).direction = 2;
			}
			else if ((snake.elementAt(i).col - snake.elementAt(i-1).col) == -1)
			{
				snake.elementAt(i).direction = 3;
			}
		}
	}


    /**
     * Keys count only while gameState is 0; any key starts motion, but only arrows move the snake.
     * Returning true consumes every key.
     */
    public final boolean keyDown(Event event, int key)
    {
        if (gameState == 0)
        {
	        pendingKey = key;
	        moving = true;
        }
        return true;
    }


    public final void setGridSize(int width, int height, int cellWidth, int cellHeight)
    {
        gridPixelWidth = width;
        gridPixelHeight = height;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }


    /**
     * Skips the default clear of the background; paint covers the whole area, so clearing would
     * only add flicker.
     */
    public final void update(Graphics g)
    {
       paint(g);
    }


   	public final synchronized void paint(Graphics g)
   	{
        int xOffset = 0;
        int yOffset = 0;

        // The buffer is created here if paint runs before init has made it.
        if (backGraphics == null)
        {
        	backBuffer = createImage(width,height);
    	    backGraphics = backBuffer.getGraphics();
        }

        // Until loading finishes, the loading messages that run drew stay on screen.
        if (!imagesLoaded)
        {
        	return;
        }

        if (registerCountdown > 0)
        {
        	backGraphics.setColor(Color.blue);
        	backGraphics.fillRect(0, 0, width, height);
        	backGraphics.setColor(Color.white);
            String sMsg[] = {"\"ImageChain\"", "by", "www.vendor.example", "Click to register: " + registerCountdown};
            // Lines are spaced 16, 13 and 20 pixels apart. The colour changes to yellow before the
            // countdown line.
            int msg_y = (height/2) - 30;
            for (int y = 0; y < sMsg.length; y++)
            {
            	if (y == 0)
            	{
            		backGraphics.setFont(new Font("Helvetica", Font.BOLD, 14));
            	}
            	else
            	{
            		backGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
            	}
                int msg_x = (width - backGraphics.getFontMetrics().stringWidth(sMsg[y])) / 2;
            	backGraphics.drawString(sMsg[y], msg_x, msg_y);
            	if (y == 0)
            	{
            		msg_y += 16;
            	}
            	else if (y == 2)
            	{
            		backGraphics.setColor(Color.yellow);
            		msg_y += 20;
            	}
            	else
            	{
                	msg_y += 13;
            	}
            }
        	g.drawImage(backBuffer, 0, 0, this);
            return;
        }


   		if (bgImage!=null)
   		{
	   		// Tiles the background from the top-left corner in steps of its own size until it
	   		// covers the applet.
	   		for (int j = 0;j < (height-1); j+=bgImage.getHeight(this))
	   		{
	   			for (int k = 0; k < (width-1); k+=bgImage.getWidth(this))
	   			{
	   				backGraphics.drawImage(bgImage,k,j,this);
	   			}
	   		}
	    }
	    else
	    {
	    	backGraphics.setColor(panelBg);
	    	backGraphics.fillRect(0, 0, width, height);
	    }

		if (gridImage != null)
		{
			backGraphics.drawImage(gridImage, gridX, gridY, this);
		}

		if (titleImage != null)
		{
			backGraphics.drawImage(titleImage, titleX, titleY, this);
		}

		int dx = gridX + (food.col * cellWidth);
    	int dy = gridY + (food.row * cellHeight);

		// Centres the sprite in its cell. Example: a 20-pixel cell and a 16-pixel image give an
		// offset of 2.
		xOffset = ((cellWidth - targetImage.getWidth(this))) / 2;
		yOffset = ((cellHeight - targetImage.getHeight(this))) / 2;

 		backGraphics.drawImage(targetImage, dx + xOffset, dy + yOffset, this);

    	for (int z = 0; z < snake.size(); z++)
    	{
	    	dx = gridX + (snake.elementAt(z).col * cellWidth);
	    	dy = gridY + (snake.elementAt(z).row * cellHeight);

			// The head sprite uses headDirection, while each body cell uses its own stored
			// direction.
			if (z == 0)
			{
				xOffset = ((cellWidth - headImages[headDirection].getWidth(this))) / 2;
				yOffset = ((cellHeight - headImages[headDirection].getHeight(this))) / 2;
				backGraphics.drawImage(headImages[headDirection], dx + xOffset, dy + yOffset, this);
			}
			else
			{
				xOffset = ((cellWidth - bodyImages[snake.elementAt(z).direction].getWidth(this))) / 2;
				yOffset = ((cellHeight - bodyImages[snake.elementAt(z).direction].getHeight(this))) / 2;
				backGraphics.drawImage(bodyImages[snake.elementAt(z).direction], dx + xOffset, dy + yOffset, this);
			}
    	}

    	backGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
    	String text = lengthText + " " + score;

    	backGraphics.setColor(Color.black);
    	int x = gridX + 5;
    	int y = gridY + 24;

    	// Draws the text in black at four one-pixel offsets and then in white on top, giving an
    	// outlined label; the same pattern is used below.
    	backGraphics.drawString(text, x, y - 13);
    	backGraphics.drawString(text, x, y - 11);
    	backGraphics.drawString(text, x - 1, y - 12);
    	backGraphics.drawString(text, x + 1, y - 12);

    	backGraphics.setColor(Color.white);
    	backGraphics.drawString(text, x, y-12);

    	if (recordText.length() > 0)
    	{
	    	text = recordText + " " + bestScore;
	    	// The record stays hidden until a finished game has set bestScore, which is then at
	    	// least 1.
	    	if (bestScore <= 0)
	    	{
	    		text = "";
	    	}
	    	backGraphics.setColor(Color.black);
	    	backGraphics.drawString(text, x, y - 1);
	    	backGraphics.drawString(text, x, y + 1);

	    	backGraphics.drawString(text, x - 1, y);
	    	backGraphics.drawString(text, x + 1, y);

	    	backGraphics.setColor(Color.white);
	    	backGraphics.drawString(text, x , y);
    	}

    	backGraphics.setColor(buttonFg);
    	backGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));

    	for (int i = 0; i < buttons.length; i++)
    	{
    			backGraphics.setColor(buttonBg);
    			backGraphics.fillRoundRect(buttons[i].x, buttons[i].y, buttons[i].width, buttons[i].height, 10, 10);
		        if (i == hoveredButton)
		        {
		            backGraphics.setColor(Color.red);
		        }
		        else
		        {
		            backGraphics.setColor(buttonFg);
		        }
		        backGraphics.drawRoundRect(buttons[i].x, buttons[i].y, buttons[i].width, buttons[i].height, 10, 10);
			    // Centres the label horizontally; the baseline sits 5 pixels below the button's
			    // middle.
			    backGraphics.drawString(buttonLabels[i], buttons[i].x + ((buttons[i].width - backGraphics.getFontMetrics().stringWidth(buttonLabels[i])) / 2), buttons[i].y + (buttons[i].height/2) + 5);
    	}

    	backGraphics.setColor(panelFg);
    	backGraphics.setFont(new Font("Helvetica", Font.BOLD, 12));
    	backGraphics.drawString(timerText, timerX, timerY);

    	if (gameState == 0)
    	{
	    	// Win is detected here in paint, once per frame, when the length reaches winlen while the
	    	// timer runs, so a game already won and navigated away from is not won again.
	    	if ((startTime > 0) && (score > 0) && (score >= winLength))
	    	{
	    		startTime = 0;
	    		gameState = 1;
	    		moving = false;
	    	}
    	}

    	backGraphics.setColor(gridBg);
    	backGraphics.drawRect(gridX, gridY, gridPixelWidth, gridPixelHeight);

    	// Runs on every frame while the game is won or lost, keeping motion and the timer off and
    	// updating bestScore.
    	if (gameState > 0)
    	{
    		moving = false;
    		startTime = 0;
    		if (score > bestScore)
    		{
    			bestScore = score;
    		}

            backGraphics.setFont(new Font("Helvetica", Font.BOLD, 20));
            text = winText;
            if (gameState == 2)
            {
            	text = loseText;
            }
            int msg_x = (width - backGraphics.getFontMetrics().stringWidth(text)) / 2;
            int msg_y = height / 2;

		    backGraphics.setColor(Color.red);
		    backGraphics.drawString(text, msg_x, msg_y - 1);
		    backGraphics.drawString(text, msg_x, msg_y + 1);
		    backGraphics.drawString(text, msg_x - 1, msg_y);
		    backGraphics.drawString(text, msg_x + 1, msg_y);
		    backGraphics.setColor(Color.white);
		    backGraphics.drawString(text, msg_x, msg_y);
    	}

    	backGraphics.setColor(panelBg);
		// Two nested raised frames outline the applet in panelBg.
		backGraphics.draw3DRect(0, 0, width - 1, height - 1, true);
		backGraphics.draw3DRect(1, 1, width - 3, height - 3, true);

    	if (!registered)
    	{
    		if (mouseOver)
    		{
		    	backGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
		    	String s = "ImageChain (C) vendor.example 2006";
		        int msg_x = width - backGraphics.getFontMetrics().stringWidth(s) - 4;
		        int msg_y = height - 5;
		        backGraphics.setColor(Color.blue);
		        backGraphics.drawString(s, msg_x, msg_y - 1);
		        backGraphics.drawString(s, msg_x, msg_y + 1);
		        backGraphics.drawString(s, msg_x - 1, msg_y);
		        backGraphics.drawString(s, msg_x + 1, msg_y);
		        backGraphics.setColor(Color.white);
		        backGraphics.drawString(s, msg_x, msg_y);
    		}
    	}
    	g.drawImage(backBuffer, 0, 0, this);
    }


    public final synchronized boolean mouseDown(Event event, int x, int y)
    {
    	// While the countdown shows, any click opens the registration page in a new window and
    	// sets registrationShown, so run does not open it again.
    	if (registerCountdown > 0)
    	{
                    try
                    {
                        URL url = new URL(getDocumentBase(), "http://www.vendor.example/cgi-bin/unregistered.cgi?p=ImageChain");
                        String newTarget = "_blank";
                        getAppletContext().showDocument(url, newTarget);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
    		registrationShown = true;
    		return true;
    	}

        // Depends on the last mouseMove having set hoveredButton. A reset gives a one-cell snake,
        // new food and a running timer; motion waits for a key.
        if (hoveredButton == 0)
        {
        	hoveredButton = -1;
        	score = 1;
        	gameState = 0;
        	moving = false;
            placeFood();
            snake.removeAllElements();
            snake.addElement(new SnakeCell(rows, cols));
            snake.elementAt(0).direction = 0;
            startTime = System.currentTimeMillis();
        }
        repaint();
    	return true;
    }


	public final boolean mouseEnter(Event event, int x, int y)
    {
	    mouseOver = true;
	    if (registered)
	    {
	        showStatus("");
	    }
	    else
	    {
	        showStatus("ImageChain (C) vendor.example 2006");
	    }
	    repaint();
        return true;
    }


    public final boolean mouseExit(Event event, int x, int y)
    {
        mouseOver = false;
        if (!registered)
        {
	        showStatus("ImageChain (C) vendor.example 2006");
        }
        else
        {
	        showStatus("");
    	}
        repaint();
        // Clearing the hover means a click arriving after the pointer left cannot trigger New.
        hoveredButton = -1;
        return true;
    }


    public final boolean mouseMove(Event event, int x, int y)
    {
    	hoveredButton = -1;

        // The first button that contains the point becomes the hovered one.
        for (int i = 0; i < buttons.length; i++)
        {
            if (buttons[i].inside(x, y))
            {
                hoveredButton = i;
                break;
            }
        }
        mouseOver = true;
        repaint();
        return true;
    }


    /**
     * Reads both strings as base-36 digits (0 to 9, then A to Z as 10 to 35), using the code's
     * characters in turn. For each key character it counts up from the code digit until the symbol
     * matches. It then appends that count as a base-36 symbol, which gives (key minus code) mod
     * 36. Example: key 5 against code I (18) gives 23, written N.
     */
    private String encodeKey(String key, String code)
    {
        int codeNum = 0;
        int codeLen = code.length();
        int i = 0;
        int j = 0;
        String encoded_key = "";
        char cComp;
        char c;

        String newKey = key.toUpperCase();
        String newCode = code.toUpperCase();

        while(i < newKey.length())
        {
            cComp = newCode.charAt(j);
            if ((cComp >= '0') && (cComp <= '9'))
            {
                codeNum = ((int)cComp) - 48;
            }
            else if ((cComp >= 'A') && (cComp <= 'Z'))
            {
                codeNum = ((int)cComp) - 65 + 10;
            }
            int count = 0;
            c = newKey.charAt(i);
            while (true)
            {
                if (((count + codeNum)%36) < 10)
                {
                    cComp = (char)(48 + ((count + codeNum)%36));
                }
                else
                {
                    cComp = (char)(65 + (((count + codeNum)%36) - 10));
                }
                if (c == cComp)
                {
                    if (count<10)
                    {
                        encoded_key += "" + count;
                    }
                    else
                    {
                        encoded_key += (char)(65 + count - 10);
                    }
                    break;
                }
                count++;
            }
            j=(j+1)%codeLen;
            i++;
        }
        return encoded_key;
    }


    /**
     * Walks backward from the end, adding the base-36 values of at most nums letters or digits and
     * skipping other characters such as dots. Example: "AB.1" with nums 12 gives 1 + 11 + 10 = 22.
     */
    private int digitSum(String key, int nums)
    {
        int i = 0;
        int sum = 0;
        int count = 0;

        for (i = key.length()-1; i >= 0; i--)
    	{
    		if ((key.charAt(i) >= 'A') && (key.charAt(i) <= 'Z'))
    		{
    			sum += (int)key.charAt(i) - 65 + 10;
    			count++;
    		}
	    	else if ((key.charAt(i) >= '0') && (key.charAt(i) <= '9'))
    		{
    			sum += ((int)key.charAt(i)) - (int)'0';
    			count++;
    		}
    		if (count >= nums)
    		{
    			break;
    		}
    	}
    	return sum;
    }


    /**
     * Sets registered from the host of the document base or from the regcode parameter, which must
     * be present.
     */
    private void checkRegistration()
    {
        String key = "";
        int sum = 0;
        String regCode = getParameter("regcode").trim();
		String host = this.getDocumentBase().getHost().toUpperCase();

		if ((key.length() > 5) && (key.compareTo(regCode) == 0))
		{
			registered = true;
		}
		else if (digitSum(host, 12) == 230)
		{
			registered = true;
		}
		else if (regCode.length() == 20)
		{
	        regCode = encodeKey(regCode, "ImageChain");
    	    int hostDigitCount = new Integer(regCode.substring(0, 2)).intValue();
        	new Integer(regCode.substring(2, 5)).intValue();
        	new Integer(regCode.substring(5, 7)).intValue();
        	int productCode = new Integer(regCode.substring(7, 10)).intValue();
    	    new Integer(regCode.substring(10, 16)).intValue();
        	int checksum = new Integer(regCode.substring(16, 20)).intValue();
    	    if (host.length() > 0)
        	{
				sum = digitSum(host, hostDigitCount);
	        }
    	    else
    	    {
    	    	checksum = 4444;
    	    }
       		// Example: with a host sum of 22, the checksum must equal (668 × 22 + 4444) mod 10000
       		// = 9140.
       		if ((668 == productCode) && (checksum == (productCode * sum + 4444) % 10000))
          	{
   				registered = true;
       		}
		}
	    System.out.println("proginfo: " + host + " " + regCode);
	}


    /**
     * checkID with true starts loading and reports done once every image with that ID has
     * finished, including on error, so a missing file does not stall the loop. It polls every 20
     * ms.
     */
    private void waitForImage(int i)
    {
    	while (true)
    	{
    		if (mediaTracker.checkID(i, true))
    		{
    			return;
    		}
    		try
    		{
    			Thread.sleep(20L);
    		}
    		catch (Exception exception)
    		{
    		}
    	}
    }


    public ImageChain()
    {
        registered = false;
    }
}
