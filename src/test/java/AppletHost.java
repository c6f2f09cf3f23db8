import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Test helper that plays the applet's host: it hands ImageChain the parameters of
 * example/imagechain.jnlp, a document base of the repo root, images through the AWT Toolkit and
 * audio clips that count their plays, and records showDocument and showStatus calls.
 */
public class AppletHost implements AppletStub, AppletContext
{
	HashMap<String, String> params = new HashMap<String, String>();
	int width;
	int height;
	URL base;
	Frame frame = new Frame();
	ImageChain applet = new ImageChain();
	Vector<String> documents = new Vector<String>();
	String status = "";

	static class Clip implements AudioClip
	{
		int plays = 0;

		public void play()
		{
			plays++;
		}

		public void loop()
		{
		}

		public void stop()
		{
		}
	}

	/**
	 * Reads the example page; each pair of overrides is a parameter name and its value.
	 */
	AppletHost(String... overrides) throws Exception
	{
		base = new File("").getAbsoluteFile().toURI().toURL();
		Element desc = (Element)DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("example/imagechain.jnlp")).getElementsByTagName("applet-desc").item(0);
		width = Integer.parseInt(desc.getAttribute("width"));
		height = Integer.parseInt(desc.getAttribute("height"));
		NodeList list = desc.getElementsByTagName("param");
		for (int i = 0; i < list.getLength(); i++)
		{
			Element param = (Element)list.item(i);
			params.put(param.getAttribute("name"), param.getAttribute("value"));
		}
		for (int i = 0; i < overrides.length; i += 2)
		{
			params.put(overrides[i], overrides[i + 1]);
		}
	}

	/**
	 * Adds the applet to a shown Frame, so it has a peer, then calls init().
	 */
	ImageChain init()
	{
		applet.setStub(this);
		frame.setLayout(null);
		frame.add(applet);
		applet.setBounds(0, 0, width, height);
		frame.setSize(width, height);
		frame.setVisible(true);
		applet.init();
		return applet;
	}

	/**
	 * Starts the run loop as the host does. Unregistered, the loop shows the notice in the first
	 * 20 s of every tenth minute, so it waits until that is 20 s off either way, for a test of
	 * the game to see the game.
	 */
	void start() throws Exception
	{
		Date now = new Date();
		while (((now.getMinutes() % 10) * 60 + now.getSeconds() + 20) % 600 <= 60)
		{
			Thread.sleep(1000);
			now = new Date();
		}
		applet.start();
	}

	/**
	 * Waits up to ten seconds for the game thread to make the condition true.
	 */
	static boolean waitFor(BooleanSupplier condition) throws Exception
	{
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
		}
		return condition.getAsBoolean();
	}

	/**
	 * Ends the run loop as its comment gives, by clearing gameThread, and waits for it before
	 * the host's stop(): a Thread.stop() in the middle of a paint can leave the AWT lock held.
	 */
	void stop() throws Exception
	{
		Thread loop = applet.gameThread;
		applet.gameThread = null;
		if (loop != null)
		{
			loop.join(5000);
		}
		applet.stop();
	}

	void dispose() throws Exception
	{
		stop();
		frame.dispose();
	}

	public boolean isActive()
	{
		return true;
	}

	public URL getDocumentBase()
	{
		return base;
	}

	public URL getCodeBase()
	{
		return base;
	}

	public String getParameter(String name)
	{
		return params.get(name);
	}

	public AppletContext getAppletContext()
	{
		return this;
	}

	public void appletResize(int width, int height)
	{
	}

	public AudioClip getAudioClip(URL url)
	{
		return new Clip();
	}

	public Image getImage(URL url)
	{
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name)
	{
		return null;
	}

	public Enumeration<Applet> getApplets()
	{
		return new Vector<Applet>().elements();
	}

	public void showDocument(URL url)
	{
		documents.add(url.toString());
	}

	public void showDocument(URL url, String target)
	{
		documents.add(url + " " + target);
	}

	public void showStatus(String status)
	{
		this.status = status;
	}

	public void setStream(String key, InputStream stream)
	{
	}

	public InputStream getStream(String key)
	{
		return null;
	}

	public Iterator<String> getStreamKeys()
	{
		return null;
	}
}
