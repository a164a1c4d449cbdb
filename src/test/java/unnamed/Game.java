package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

import engine.GameMIDlet;

/**
 * Test harness: starts engine.GameMIDlet once per JVM in MicroEmulator's headless host, in process
 * (RMS in memory, the stubs' 240x320 device, the jar manifest's properties as a JAD), then holds
 * the canvas thread asleep so that tests run GameEngine.update() and paint themselves.
 */
public final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_OK = -6, BACK = -7;
	/** The "config" record put in RMS before the MIDlet starts: volume step 1, connection flag off. */
	static final byte[] SEEDED_CONFIG = {1, 0};
	public static GameMIDlet midlet;
	static GameCanvas canvas;
	static int startVolumeStep;
	static boolean startConnectionFlag;
	private static Thread loop;
	private static Graphics graphics;

	private Game() {
	}

	public static synchronized void boot() throws Exception {
		if (canvas != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		// the manifest entries of pom.xml's jar plugin, which the packaged MIDlet carries
		String pom = new String(Files.readAllBytes(Paths.get("pom.xml")), "UTF-8");
		Matcher m = Pattern.compile("(?s)<manifestEntries>(.*)</manifestEntries>").matcher(pom);
		m.find();
		StringBuilder jad = new StringBuilder();
		Matcher e = Pattern.compile("<([\\w.-]+)>([^<]*)</\\1>").matcher(m.group(1).replaceAll("(?s)<!--.*?-->", ""));
		while (e.find()) {
			jad.append(e.group(1)).append(": ").append(e.group(2)).append('\n');
		}
		File file = File.createTempFile("game", ".jad");
		file.deleteOnExit();
		Files.write(file.toPath(), jad.toString().getBytes("UTF-8"));
		// Headless.main, with a "config" record put in between
		Common host = (Common) get(new Headless(), "emulator");
		Vector args = new Vector();
		String[] list = {"--rms", "memory", "-cp", new File("stubs").toURI().toString(), "--propertiesjad", file.getPath(),
				"--appclassloader", "system", "--device", "host/device.xml", "engine.GameMIDlet"};
		for (int i = 0; i < list.length; i++) {
			args.addElement(list[i]);
		}
		host.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		RecordStore config = RecordStore.openRecordStore("config", true);
		config.addRecord(SEEDED_CONFIG, 0, 2);
		config.closeRecordStore();
		host.initMIDlet(true);
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		canvas = (GameCanvas) get(GameCanvas.class, "instance");
		if (canvas == null) {
			throw new AssertionError("GameMIDlet.startApp did not build its canvas");
		}
		startVolumeStep = GameCanvas.volumeStep;
		startConnectionFlag = GameCanvas.connectionFlag;
		for (int i = 0; i < 1000 && get(canvas, "engine") == null; i++) {
			Thread.sleep(5);
		}
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			StackTraceElement[] stack = t.getStackTrace();
			for (int i = 0; i < stack.length; i++) {
				if (stack[i].getClassName().equals(GameCanvas.class.getName()) && stack[i].getMethodName().equals("run")) {
					loop = t;
				}
			}
		}
		hold();
		graphics = Image.createImage(240, 320).getGraphics();
		watchForms();
	}

	/**
	 * Keeps the canvas thread out of the game: once asleep in its paused branch it is suspended
	 * (a host's showNotify, as after a payment form, would let it run again); where the JVM no
	 * longer suspends threads, it is paused again before each frame.
	 */
	static void hold() throws InterruptedException {
		if (suspended || Boolean.TRUE.equals(get(canvas, "paused"))) {
			return;
		}
		set(canvas, "paused", Boolean.TRUE);
		for (int i = 0; i < 2000; i++) {
			StackTraceElement[] stack = loop.getStackTrace();
			int n = 0;
			while (n < stack.length && stack[n].getClassName().equals("java.lang.Thread")) {
				n++;
			}
			if (n > 0 && stack[0].getMethodName().startsWith("sleep") && n < stack.length
					&& stack[n].getClassName().equals(GameCanvas.class.getName())) {
				try {
					loop.suspend();
					suspended = true;
				} catch (UnsupportedOperationException e) {
				}
				return;
			}
			Thread.sleep(1);
		}
		throw new AssertionError("the canvas thread does not pause");
	}

	static boolean suspended;

	/** A fresh game on an empty RMS, as the menu's exit to the title makes it; init has run. */
	static GameEngine fresh() throws Exception {
		boot();
		hold();
		// lets fades and banners that the last test started finish on their own engine
		for (int i = 0; i < 500 && (engine().busyCount > 0 || engine().pendingCount > 0); i++) {
			answer(0, 1);
			tick(1);
		}
		((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
		canvas.releaseScreen();
		tick(2);
		return engine();
	}

	/** The canvas' current engine; like the canvas loop, makes one when a reset dropped it. */
	static GameEngine engine() {
		GameEngine engine = (GameEngine) get(canvas, "engine");
		if (engine == null) {
			engine = new GameEngine(canvas);
			set(canvas, "engine", engine);
		}
		return engine;
	}

	/** n frames of the canvas loop in state 0: update, then paint. */
	static void tick(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			if (stray != null) {
				String s = stray;
				stray = null;
				throw new AssertionError(s);
			}
			// after a payment form the host shows the canvas again (showNotify) on its own thread
			for (int k = 0; k < 300 && ((Byte) get(canvas, "state")).byteValue() == 2; k++) {
				Thread.sleep(10);
			}
			hold();
			GameEngine engine = engine();
			if (((Byte) get(canvas, "state")).byteValue() == 0) {
				engine.update();
			}
			engine().paint(graphics);
		}
	}

	/** Presses and releases a key, a frame each. */
	static void press(int keyCode) throws InterruptedException {
		InputState.onKey(true, keyCode);
		tick(1);
		InputState.onKey(false, keyCode);
		tick(1);
	}

	/** Ticks until the condition holds; fails after max frames. */
	static void until(String what, int max, Check check) throws Exception {
		for (int i = 0; i < max; i++) {
			if (check.ok()) {
				return;
			}
			tick(1);
		}
		GameEngine e = engine();
		throw new AssertionError("not reached in " + max + " frames: " + what + " (stage " + e.currentStage + ", busy "
				+ e.busyCount + ", dialog " + (dialogOpen() ? dialogText() : "none") + ")");
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/** Runs a script (commands split on ';', words on ' ') as the engine's own scripts run. */
	static void run(String script) throws InterruptedException {
		engine().pushScript(GameStorage.splitNested(script, ';', ' '), false);
		tick(1);
	}

	static boolean dialogOpen() {
		return ((DialogBox) get(engine(), "textWindow")).active;
	}

	/** The open dialog's text, with the "(name：)" of its speaker in front. */
	static String dialogText() {
		return ((DialogBox) get(engine(), "textWindow")).text;
	}

	/** Pages through open dialogs with OK, choosing option (right presses) in choice dialogs. */
	static void answer(int option, int max) throws Exception {
		for (int i = 0; i < max && dialogOpen(); i++) {
			DialogBox box = (DialogBox) get(engine(), "textWindow");
			tick(40);
			if (box.options != null) {
				for (int k = 0; k < option; k++) {
					press(RIGHT);
				}
			}
			press(FIRE);
		}
	}

	/** The screen shown as stage 0 (logos, title or end). */
	static Screen stageZero() {
		return (Screen) get(get(engine(), "stateScene"), "screen");
	}

	static Actor hero() {
		return engine().mapStage.findSprite(0);
	}

	/**
	 * Answers the SMS form of a payment from another thread, pressing the commands labelled by
	 * labels in turn as each appears; returns the texts the form showed before each press.
	 */
	public static Vector answerForm(final String... labels) {
		final Vector shown = new Vector();
		answering++;
		Thread t = new Thread() {
			public void run() {
				try {
					for (int i = 0; i < labels.length; i++) {
						for (int wait = 0; wait < 500 && !pressCommand(labels[i], shown); wait++) {
							Thread.sleep(10);
						}
					}
				} catch (Exception e) {
					shown.addElement(e);
				} finally {
					answering--;
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return shown;
	}

	private static volatile int answering;
	private static volatile String stray;

	/** Cancels a payment form that no test answers within 5 s, so that pay() cannot hang a test. */
	private static void watchForms() {
		Thread t = new Thread() {
			public void run() {
				int waited = 0;
				while (true) {
					try {
						Thread.sleep(100);
						boolean form = Display.getDisplay(midlet).getCurrent() instanceof Form;
						waited = form && answering == 0 ? waited + 1 : 0;
						if (waited > 50) {
							stray = "an unexpected payment form";
							if (!pressCommand("取消", null)) {
								pressCommand("返回", null);
							}
						}
					} catch (Exception e) {
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private static boolean pressCommand(String label, Vector shown) throws Exception {
		Displayable d = Display.getDisplay(midlet).getCurrent();
		if (!(d instanceof Form)) {
			return false;
		}
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		Vector list = (Vector) commands.invoke(d);
		for (int i = 0; i < list.size(); i++) {
			Command c = (Command) list.elementAt(i);
			if (c.getLabel().equals(label)) {
				Form f = (Form) d;
				for (int k = 0; shown != null && k < f.size(); k++) {
					shown.addElement(((StringItem) f.get(k)).getText());
				}
				((CommandListener) listener.invoke(d)).commandAction(c, d);
				return true;
			}
		}
		return false;
	}

	static Object get(Object target, String name) {
		try {
			Class c = target instanceof Class ? (Class) target : target.getClass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target instanceof Class ? null : target);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			Class c = target instanceof Class ? (Class) target : target.getClass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(target instanceof Class ? null : target, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
