/*
 * Drives ImageChain through AppletHost, mostly on the test thread: each test builds a host from
 * the example page with some overridden parameters, calls init, and then steers the game by
 * calling its mouse and key handlers and moveSnake directly. The run loop is started only where a
 * test checks what it does, such as following links or counting the timer. Every host made through
 * host() is kept so that tearDown can dispose of it after each test.
 */
import static org.junit.Assert.*;

import java.awt.Event;
import java.awt.Rectangle;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/**
 * One test a job of the game, through ImageChain as its host starts it. Needs a display: run
 * under xvfb-run.
 */
public class ImageChainTest
{
	/**
	 * Every host a test creates, so tearDown can stop its loop and close its frame even when the
	 * test fails partway.
	 */
	Vector<AppletHost> hosts = new Vector<AppletHost>();

	@After
	public void tearDown() throws Exception
	{
		for (AppletHost host : hosts)
		{
			host.dispose();
		}
	}

	/**
	 * Overrides come as name/value pairs, and AppletHost reads them two at a time, so an odd count
	 * throws ArrayIndexOutOfBoundsException.
	 */
	AppletHost host(String... overrides) throws Exception
	{
		AppletHost host = new AppletHost(overrides);
		hosts.add(host);
		return host;
	}

	/**
	 * Points at the New button and clicks it.
	 */
	ImageChain clickNew(AppletHost host)
	{
		// Moves before clicking so the click arrives with the pointer just inside the New button,
		// as it would from a real mouse.
		Rectangle button = host.applet.buttons[0];
		host.applet.mouseMove(null, button.x + 1, button.y + 1);
		host.applet.mouseDown(null, button.x + 1, button.y + 1);
		return host.applet;
	}

	ImageChain newGame(AppletHost host)
	{
		host.init();
		return clickNew(host);
	}

	/**
	 * Sets the snake to the given cells, head first, as {row, col} pairs.
	 */
	void placeSnake(ImageChain game, int... cells)
	{
		game.snake.removeAllElements();
		for (int i = 0; i < cells.length; i += 2)
		{
			// The constructor picks a random cell, which is overwritten at once; rows and cols
			// only bound that pick.
			SnakeCell cell = new SnakeCell(game.rows, game.cols);
			cell.row = cells[i];
			cell.col = cells[i + 1];
			game.snake.addElement(cell);
		}
	}

	void assertCell(int row, int col, SnakeCell cell)
	{
		assertEquals("row", row, cell.row);
		assertEquals("col", col, cell.col);
	}

	void assertInside(ImageChain game, SnakeCell cell)
	{
		// A cell on any edge passes, and one step past an edge fails.
		assertTrue(cell.row >= 0 && cell.row < game.rows && cell.col >= 0 && cell.col < game.cols);
	}

	@Test
	public void startReadsThePage() throws Exception
	{
		// The override replaces only the row count; every other value comes from the example page.
		ImageChain game = host("row", "8").init();
		assertEquals(200, game.gridPixelWidth);
		assertEquals(160, game.gridPixelHeight);
		assertEquals(1, game.snake.size());
		assertInside(game, game.snake.elementAt(0));
		assertInside(game, game.food);
		assertEquals(300, game.maxTime);

		// A maxtime of 0 yields 36000, which is ten hours if the value is in seconds as the timer
		// test uses it.
		assertEquals(36000, host("maxtime", "0").init().maxTime);

		// Loads the images with no loop, then paints off the event thread, hidden, so that a
		// paint that never returns fails here and holds nothing else.
		AppletHost host = host("bgimage", "example/missing.gif");
		ImageChain bare = host.init();
		host.frame.setVisible(false);
		bare.run();
		Thread paint = new Thread(() -> bare.paint(bare.getGraphics()));
		// As a daemon, a paint that hangs cannot keep the JVM alive after the test; join bounds
		// the wait to five seconds.
		paint.setDaemon(true);
		paint.start();
		paint.join(5000);
		assertFalse(paint.isAlive());
	}

	@Test
	public void newGameStartsFromTheButtonOnly() throws Exception
	{
		ImageChain game = host().init();
		Rectangle button = game.buttons[0];
		// Five pixels left of the button lies outside its rectangle, so no game starts and
		// startTime stays 0.
		game.mouseMove(null, button.x - 5, button.y);
		game.mouseDown(null, button.x - 5, button.y);
		assertEquals(0, game.startTime);

		// Score and state are set away from their start values so that the reset New performs can
		// be seen: score back to 1, state back to 0.
		game.score = 5;
		game.gameState = 2;
		game.mouseMove(null, button.x + 5, button.y + 5);
		assertEquals(0, game.hoveredButton);
		game.mouseDown(null, button.x + 5, button.y + 5);
		assertEquals(1, game.score);
		assertEquals(0, game.gameState);
		assertEquals(1, game.snake.size());
		assertTrue(game.startTime > 0);
	}

	@Test
	public void arrowsSteerTheHeadAndTheBodyFollows() throws Exception
	{
		ImageChain game = newGame(host());
		placeSnake(game, 4, 4);
		game.food.row = 0;
		game.food.col = 0;
		// Each row is key, then the expected head row and col, then headDirection (0 up, 1 down, 2
		// left, 3 right). For example, UP from (4,4) gives (3,4) and 0. Food at (0,0) lies off
		// this path, so the snake never grows.
		int[][] steps = {{Event.UP, 3, 4, 0}, {Event.LEFT, 3, 3, 2}, {Event.DOWN, 4, 3, 1}, {Event.RIGHT, 4, 4, 3}};
		for (int[] step : steps)
		{
			game.keyDown(null, step[0]);
			assertTrue(game.moving);
			game.moveSnake();
			assertCell(step[1], step[2], game.snake.elementAt(0));
			assertEquals(step[3], game.headDirection);
		}
		// 'x' is not an arrow, so the head keeps its last heading, right, and moves from (4,3) to
		// (4,4).
		game.keyDown(null, 'x');
		game.moveSnake();
		assertCell(4, 4, game.snake.elementAt(0));

		// Each body cell takes its predecessor's cell, and the direction of where it sits.
		placeSnake(game, 4, 4, 4, 3, 4, 2);
		// Each row is key, three {row,col} cells head first, then three directions. For DOWN from
		// (4,4),(4,3),(4,2): the head goes to (5,4) with 1, the second cell to (4,4) with 1, and
		// the third to (4,3) with 3.
		int[][] moves = {{Event.DOWN, 5, 4, 4, 4, 4, 3, 1, 1, 3}, {Event.LEFT, 5, 3, 5, 4, 4, 4, 2, 2, 1}, {Event.UP, 4, 3, 5, 3, 5, 4, 0, 0, 2}};
		for (int[] move : moves)
		{
			game.keyDown(null, move[0]);
			game.moveSnake();
			for (int i = 0; i < 3; i++)
			{
				assertCell(move[1 + 2 * i], move[2 + 2 * i], game.snake.elementAt(i));
				assertEquals(move[7 + i], game.snake.elementAt(i).direction);
			}
		}
	}

	@Test
	public void eatingGrowsTheSnakeAndMovesTheFoodToAFreeCell() throws Exception
	{
		// On a 1 x 3 grid the only free cell after eating is the third one.
		AppletHost host = host("row", "1", "col", "3");
		host.init();
		for (int i = 1; i <= 20; i++)
		{
			// New resets the score to 1 each round, so one meal gives 2; the sound clip is the
			// same object every round, so its plays equal the round number.
			ImageChain game = clickNew(host);
			placeSnake(game, 0, 0);
			game.food.row = 0;
			game.food.col = 1;
			game.keyDown(null, Event.RIGHT);
			game.moveSnake();
			assertEquals(2, game.snake.size());
			assertCell(0, 1, game.snake.elementAt(0));
			assertCell(0, 0, game.snake.elementAt(1));
			assertEquals(2, game.score);
			assertEquals(i, ((AppletHost.Clip)game.eatSound).plays);
			assertCell(0, 2, game.food);
		}
	}

	@Test
	public void crashEndsTheGameAndTheLoopFollowsTheLoseLink() throws Exception
	{
		AppletHost host = host("delay", "10");
		ImageChain game = newGame(host);
		// From row 0, moving up leaves the grid, and the head stays where it was.
		placeSnake(game, 0, 4);
		game.keyDown(null, Event.UP);
		game.moveSnake();
		assertEquals(2, game.gameState);
		assertFalse(game.moving);
		assertCell(0, 4, game.snake.elementAt(0));
		assertEquals(1, ((AppletHost.Clip)game.crashSound).plays);

		clickNew(host);
		// The head moves right into (4,5), its own second cell; the snake keeps its length and its
		// head stays at (4,4).
		placeSnake(game, 4, 4, 4, 5);
		game.keyDown(null, Event.RIGHT);
		game.moveSnake();
		assertEquals(2, game.gameState);
		assertFalse(game.moving);
		assertEquals(2, game.snake.size());
		assertCell(4, 4, game.snake.elementAt(0));
		assertEquals(2, ((AppletHost.Clip)game.crashSound).plays);

		// A delay of 10 keeps the loop fast; after the crash it shows the lose page in the same
		// frame and puts gameState back to 0.
		host.start();
		String lose = host.base + "example/lose.html _self";
		assertTrue(AppletHost.waitFor(() -> host.documents.contains(lose)));
		assertTrue(AppletHost.waitFor(() -> game.gameState == 0));
	}

	@Test
	public void reachingWinLengthWinsAndTheLoopFollowsTheWinLink() throws Exception
	{
		// With winlen 2, one meal wins; winlink is split at the bar into address and target.
		AppletHost host = host("delay", "10", "winlen", "2", "winlink", "example/win.html|_top");
		ImageChain game = host.init();
		// The loop runs only until the images load, then stops, so the moves below run on the test
		// thread alone.
		host.start();
		assertTrue(AppletHost.waitFor(() -> game.imagesLoaded));
		host.stop();

		clickNew(host);
		placeSnake(game, 4, 4);
		game.food.row = 4;
		game.food.col = 5;
		game.keyDown(null, Event.RIGHT);
		game.moveSnake();
		game.paint(game.getGraphics());
		assertEquals(1, game.gameState);
		assertFalse(game.moving);
		assertEquals(0, game.startTime);
		assertEquals(2, game.bestScore);

		// The 200 ms wait after the first document checks that the win link is followed only once.
		game.start();
		assertTrue(AppletHost.waitFor(() -> host.documents.size() > 0));
		assertEquals(host.base + "example/win.html _top", host.documents.get(0));
		Thread.sleep(200);
		assertEquals(1, host.documents.size());
	}

	@Test
	public void timerCountsAndTimeRunningOutLoses() throws Exception
	{
		AppletHost host = host("delay", "10", "maxtime", "120", "loselink", "none|_self");
		ImageChain game = newGame(host);
		host.start();
		// 3725000 ms is 3725 s, which is 1 h 2 min 5 s and so shows as "01:02:05".
		game.startTime = System.currentTimeMillis() - 3725000;
		assertTrue(AppletHost.waitFor(() -> game.timerText.startsWith("01:")));
		assertEquals("01:02:05", game.timerText);
		assertEquals(0, game.gameState);

		// One second past maxTime, the loop ends the game; with loselink overridden, lose.html
		// never appears.
		game.startTime = System.currentTimeMillis() - (game.maxTime + 1) * 1000;
		assertTrue(AppletHost.waitFor(() -> game.gameState == 2));
		Thread.sleep(200);
		assertEquals(2, game.gameState);
		assertEquals(0, game.startTime);
		assertFalse(host.documents.toString().contains("lose.html"));
	}

	@Test
	public void unregisteredCopyShowsTheNotice() throws Exception
	{
		// This regcode leaves the copy unregistered.
		assertFalse(host("regcode", "IMAGECHAINIMAGECHAIN").init().registered);

		AppletHost host = host();
		ImageChain game = host.init();
		assertFalse(game.registered);
		// With the countdown set, New shows the notice page in a new window instead of starting a
		// game, so startTime stays 0.
		game.registerCountdown = 15;
		clickNew(host);
		assertEquals("http://www.vendor.example/cgi-bin/unregistered.cgi?p=ImageChain _blank", host.documents.get(0));
		assertTrue(game.registrationShown);
		assertEquals(0, game.startTime);

		game.mouseEnter(null, 0, 0);
		assertEquals("ImageChain (C) vendor.example 2006", host.status);
		// Clearing the status first shows that mouseExit sets it again by itself.
		host.status = "";
		game.mouseExit(null, 0, 0);
		assertEquals("ImageChain (C) vendor.example 2006", host.status);
	}

	@Test
	public void parametersSplitIntoNumbersAndFields() throws Exception
	{
		ImageChain game = new ImageChain();
		assertArrayEquals(new int[] {10, 20}, game.parseInts("10 20"));
		try
		{
			game.parseInts("10 x");
			fail();
		}
		catch (NumberFormatException e)
		{
		}
		assertArrayEquals(new String[] {"win.html", "_self"}, game.splitTokens("win.html|_self"));
		// The empty field between the two bars is dropped.
		assertArrayEquals(new String[] {"a", "b"}, game.splitTokens("a||b"));
	}
}
