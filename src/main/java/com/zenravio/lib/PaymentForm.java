/*
 * Shows a confirmation screen for a batch of outgoing messages and tracks its progress with a
 * small state machine: 1 waits for the user's choice, 2 shows the result and 0 means closed. The
 * form sends nothing itself. commandAction only raises the sending flag, and a polling loop
 * elsewhere reads that flag, sends messages[sentCount] through sender and calls finish. Each
 * messages entry holds a destination, a body and prompt text, and the constructor shows only the
 * first entry's prompt.
 */
package com.zenravio.lib;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class PaymentForm implements CommandListener {
	private Command cancelCommand;
	private Form form;
	int state = 0;
	int sentCount = 0;
	boolean success;
	private Displayable previousDisplayable;
	private MIDlet midlet;
	private Command continueCommand;
	String[][] messages;
	boolean sending;
	SMSSender sender = new SMSSender();
	
	public PaymentForm(MIDlet midlet, String[][] messages) {
		this.messages = messages;
		state = 1;
		form = new Form("缴费提示");
		sentCount = 0;
		form.setCommandListener(this);
		reset();
		// A single entry with a null destination and body needs no sending, so the form goes
		// straight to the finished state with only a return command.
		String[] message = messages[0];
		if ((message[0] == null && message[1] == null) &&
				messages.length == 1) {
			state = 2;
			success = true;
			form.append(message[2]);
			continueCommand = new Command("返回", Command.OK, 1);
			form.addCommand(continueCommand);
		} else {
			form.append(message[2]);
			// When the first entry has no destination but more entries follow, only one OK command
			// is created and it is held in cancelCommand. Because it is of type OK, it still
			// raises sending.
			if ((message[0] == null && message[1] == null)) {
				cancelCommand = new Command("继续", Command.OK, 1);
			} else {
				continueCommand = new Command("继续", Command.OK, 1);
				cancelCommand = new Command("取消", Command.CANCEL, 1);
			} 
			if (continueCommand != null) form.addCommand(continueCommand);
			if (cancelCommand != null) form.addCommand(cancelCommand);
		}
		this.midlet = midlet;
		// The screen shown before this form is kept so that the return command can bring it back.
		this.previousDisplayable = Display.getDisplay(this.midlet).getCurrent();
		Display.getDisplay(this.midlet).setCurrent(form);
	}

	public final void reset() {
		form.deleteAll();
		if (cancelCommand != null) form.removeCommand(cancelCommand);
		if (continueCommand != null) form.removeCommand(continueCommand);
		continueCommand = null;
		cancelCommand = null;
	}

	/**
	 * Replaces the form content with the outcome and the number of messages already sent. It also
	 * moves to state 2, so only the return command is handled from then on.
	 */
	void finish(boolean s) {
		state = 2;
		this.success = s;
		reset();
		if (s) {
			form.append("发送成功.\n");
		} else {
			form.append("发送失败,缴费记录已保存.");
		}
		if (sentCount > 0) {
			form.append("本次成功发送" + sentCount + "条短信.");
		}
		continueCommand = new Command("返回", Command.OK, 1);
		form.addCommand(continueCommand);
	}
	
	/**
	 * Cancel is ignored while sending is true, so a batch already in progress cannot be stopped
	 * from this screen.
	 */
	public final void commandAction(Command c, Displayable displayable) {
		int t = c.getCommandType(); 
        switch (state) {
        case 1:
            if (t == Command.OK && !sending ) {
            	sending = true;
            }
            if (t == Command.CANCEL && !sending) {
				finish(false);
            }
        	break;
        case 2:
            if (t == Command.OK) {
            	Display.getDisplay(midlet).setCurrent(previousDisplayable);
            	state = 0;
            }
        	break;
        case 0:
        default:
        	return;
        }
	}
	
}
