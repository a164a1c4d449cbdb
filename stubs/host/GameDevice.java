package host;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

/**
 * Host setting, not game code: MicroEmulator 2.0.4's Swing device (named by device.xml beside it) with
 * one change. Its Display calls showNotify() of the first displayable before making it current,
 * and a Canvas.serviceRepaints() made there on the event thread then reads the missing current
 * displayable and stops that thread. While such a first showNotify runs, the thread carries
 * another name, so serviceRepaints() takes its other path, which has nothing to wait for.
 */
public class GameDevice extends J2SEDevice {

	public UIFactory getUIFactory() {
		final UIFactory ui = super.getUIFactory();
		return new UIFactory() {
			public EventDispatcher createEventDispatcher(final Display display) {
				EventDispatcher dispatcher = new EventDispatcher() {
					protected void post(EventDispatcher.Event event) {
						boolean first = event instanceof EventDispatcher.ShowNotifyEvent && display.getCurrent() == null;
						if (first) {
							Thread.currentThread().setName("first-show");
						}
						try {
							super.post(event);
						} finally {
							Thread.currentThread().setName(EVENT_DISPATCHER_NAME);
						}
					}
				};
				new Thread(dispatcher, EventDispatcher.EVENT_DISPATCHER_NAME).start();
				return dispatcher;
			}

			public AlertUI createAlertUI(Alert alert) {
				return ui.createAlertUI(alert);
			}

			public CanvasUI createCanvasUI(Canvas canvas) {
				return ui.createCanvasUI(canvas);
			}

			public CommandUI createCommandUI(Command command) {
				return ui.createCommandUI(command);
			}

			public FormUI createFormUI(Form form) {
				return ui.createFormUI(form);
			}

			public ListUI createListUI(List list) {
				return ui.createListUI(list);
			}

			public TextBoxUI createTextBoxUI(TextBox textBox) {
				return ui.createTextBoxUI(textBox);
			}
		};
	}
}
