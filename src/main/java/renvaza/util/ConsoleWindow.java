/*
 * Shows a dialog whose checkboxes and text fields mirror switches of the VisuLoader returned by
 * the sender's getCore, plus a text area that collects log lines. The constructor first lets
 * buildLayout create and wire the components, then reads each mirrored value from that settings
 * object, places the dialog and shows it. Every listener is an anonymous class that forwards to
 * one on... handler, and most handlers copy the new control state straight back into the settings
 * object. Outside code feeds the text area through appendLog, which the Start/Stop button and a
 * size cap control.
 */
package renvaza.util;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import renvaza.RenvaZa;
import renvaza.loader.VisuLoader;

public class ConsoleWindow extends Dialog implements KeyListener {
	/**
	 * Set only by onTogglePause; while true, appendLog drops incoming lines instead of holding
	 * them back.
	 */
	private boolean paused = false;
	/**
	 * Obtained once in the constructor; every settings handler reads and writes through this
	 * reference, so it must be set before any listener can fire.
	 */
	private VisuLoader settings = null;

	BorderLayout layout = new BorderLayout();
	Layout buttonLayout = new Layout();
	Panel togglePanel = new Panel();
	Checkbox paintTimeBox = new Checkbox();
	Checkbox updateTimeBox = new Checkbox();
	Checkbox updateRequestBox = new Checkbox();
	Checkbox writeRequestBox = new Checkbox();
	Checkbox updateValuesBox = new Checkbox();
	Checkbox exceptionsBox = new Checkbox();
	Checkbox httpHeaderBox = new Checkbox();
	Button clearButton = new Button();
	Button startStopButton = new Button();
	TextArea logArea = new TextArea();
	Label rateLabel = new Label();
	TextField rateField = new TextField();
	TextField variableField = new TextField();
	Label variableLabel = new Label();
	Checkbox fixSocketBox = new Checkbox();
	Checkbox currentVarBox = new Checkbox();
	Checkbox urlBox = new Checkbox();
	Checkbox lostConnBox = new Checkbox();
	Checkbox autoReloadBox = new Checkbox();
	Button closeButton = new Button();
	/**
	 * Only its x and y are read, to place the dialog; its width and height are not used in this
	 * class.
	 */
	Rectangle bounds;
	Checkbox cookieBox = new Checkbox();

	/**
	 * Any exception during setup is printed and swallowed, so a failure such as a null pSender
	 * leaves a partly built, unshown dialog instead of reaching the caller.
	 */
	public ConsoleWindow(Frame pFrame, String pTitle, boolean pModal, RenvaZa pSender, int pIndex, String pURL, boolean pVisuZip, boolean pWriteback) {
		super(pFrame, pTitle, pModal);
		try {
			this.settings = pSender.getCore();
			this.bounds = new Rectangle(0,0, 460, 200);
			buildLayout();
			// The controls are filled after buildLayout because they must exist first;
			// Checkbox.setState fires no ItemEvent, so these calls do not echo the values back
			// into the settings. Boxes not set here, such as writeRequestBox, updateValuesBox and
			// cookieBox, start unchecked whatever the settings hold.
			this.rateField.setText(this.settings.getMonitorTimeout() + "");
			this.variableField.setText(this.settings.getCurrentVisuName());
			this.currentVarBox.setState(this.settings.isVisuSwitchEnabled());
			this.fixSocketBox.setState(this.settings.isFixConnection());
			this.urlBox.setState(this.settings.isUseUrlConnection());
			this.lostConnBox.setState(this.settings.isShowLostConnection());
			this.updateRequestBox.setState(this.settings.isDebugEnabled());
			this.httpHeaderBox.setState(this.settings.isHttpDebug());
			this.paintTimeBox.setState(this.settings.isPaintTiming());
			this.updateTimeBox.setState(this.settings.isTimingEnabled());
			setLocation(this.bounds.x,this.bounds.y);
			// pack resizes the dialog to the preferred size of its contents, replacing the 770 by
			// 641 size set in buildLayout.
			pack();
			setVisible(true);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The three KeyListener methods only print the event kind to standard output; nothing here
	 * acts on the key.
	 */
	public void keyPressed(KeyEvent pEvent) {
		System.out.println("keyPressed");
	}

	public void keyReleased(KeyEvent pEvent) {
		System.out.println("keyReleased");
	}

	public void keyTyped(KeyEvent pEvent) {
		System.out.println("keyTyped");
	}

	/**
	 * Labels and wires every control, then adds to the top panel only what the size from
	 * RenvaZa.getInstance().getSize() allows: a height above 300 adds cookieBox, updateValuesBox,
	 * httpHeaderBox and the CurrentVisu label and field, and a width above 480 adds currentVarBox
	 * and fixSocketBox. Example: a size of 400 by 250 shows the three buttons, the rate label and
	 * field, and only paintTimeBox, updateTimeBox, updateRequestBox and writeRequestBox.
	 */
	private void buildLayout() throws Exception {
		setLayout(this.layout);
		setSize(new Dimension(770, 641));
		// This title replaces the pTitle passed to the constructor, because it is set after the
		// super call.
		setTitle("Frame-Titel");
		this.paintTimeBox.setLabel("Monitor paint time");
		this.paintTimeBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent pEvent) {
				ConsoleWindow.this.onPaintTimeToggled(pEvent);
			}
		});
		this.updateTimeBox.setLabel("Monitor update time");
		this.updateTimeBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent pEvent) {
				ConsoleWindow.this.onUpdateTimeToggled(pEvent);
			}
		});
		this.updateRequestBox.setLabel("Monitor update request");
		this.updateRequestBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent pEvent) {
				ConsoleWindow.this.onUpdateRequestToggled(pEvent);
			}
		});
		this.writeRequestBox.setLabel("Monitor write request");
		this.writeRequestBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent pEvent) {
				ConsoleWindow.this.onWriteRequestToggled(pEvent);
			}
		});
		this.updateValuesBox.setLabel("Monitor update values");
		this.updateValuesBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent pEvent) {
				ConsoleWindow.this.onUpdateValuesToggled(pEvent);
			}
		});
		this.exceptionsBox.setLabel("Monitor all exceptions");
		this.exceptionsBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent pEvent) {
				ConsoleWindow.this.onExceptionsToggled(pEvent);
			}
		});
		this.httpHeaderBox.setLabel("Monitor HTTP header");
		this.httpHeaderBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent pEvent) {
				ConsoleWindow.this.onHttpHeaderToggled(pEvent);
			}
		});
		this.clearButton.setLabel("Clear");
		this.clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent pEvent) {
				ConsoleWindow.this.onClear(pEvent);
			}
		});
		this.startStopButton.setLabel("Start/Stop");
		this.startStopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent pEvent) {
				ConsoleWindow.this.onTogglePause(pEvent);
			}
		});
		this.logArea.setText("");
		this.rateLabel.setText("Update rate:");
		this.fixSocketBox.setLabel("Use fix socket connection");
		this.fixSocketBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent pEvent) {
				ConsoleWindow.this.onFixSocketToggled(pEvent);
			}
		});
		this.currentVarBox.setLabel("Use current visu variable");
		this.currentVarBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent pEvent) {
				ConsoleWindow.this.onCurrentVarToggled(pEvent);
			}
		});
		this.urlBox.setLabel("Use URL connection");
		this.urlBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent pEvent) {
				ConsoleWindow.this.onUrlToggled(pEvent);
			}
		});
		this.lostConnBox.setLabel("Show lost connection");
		this.lostConnBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent pEvent) {
				ConsoleWindow.this.onLostConnToggled(pEvent);
			}
		});
		this.autoReloadBox.setLabel("Autoreload for visualization");
		this.cookieBox.setLabel("Cookie settings");
		this.cookieBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent pEvent) {
				ConsoleWindow.this.onCookieToggled(pEvent);
			}
		});
		this.closeButton.setLabel("Close");
		this.closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent pEvent) {
				ConsoleWindow.this.onClose(pEvent);
			}
		});
		this.autoReloadBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent pEvent) {
				ConsoleWindow.this.onAutoReloadToggled(pEvent);
			}
		});
		this.variableField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent pEvent) {
				ConsoleWindow.this.onVariableEntered(pEvent);
			}
		});
		// A TextField raises ActionEvent when Enter is pressed, so the rate and visu name are
		// applied only then, not on every keystroke.
		this.rateField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent pEvent) {
				ConsoleWindow.this.onRateEntered(pEvent);
			}
		});
		variableLabel.setText("CurrentVisu:");
		togglePanel.setLayout(buttonLayout);
		add(togglePanel, BorderLayout.NORTH);
		// Sizes come from the RenvaZa instance, not from the constructor's sender.
		Dimension screen =  RenvaZa.getInstance().getSize();
		togglePanel.add(paintTimeBox, new XYConstraints(2, 25, 136, 25));
		togglePanel.add(updateTimeBox, new XYConstraints(2, 44, 136, 25));
		if (screen.height > 300) {
			togglePanel.add(cookieBox, new XYConstraints(2, 63, 136, 25));
		}
		togglePanel.add(updateRequestBox, new XYConstraints(144, 25, 156, 25));
		togglePanel.add(writeRequestBox, new XYConstraints(144, 44, 156, 25));
		if (screen.height > 300) {
			togglePanel.add(updateValuesBox, new XYConstraints(144, 63, 156, 25));
			togglePanel.add(httpHeaderBox, new XYConstraints(144, 82, 156, 25));
		}
		if (screen.width > 480) {
			togglePanel.add(currentVarBox, new XYConstraints(300, 25, 160, 25));
			togglePanel.add(fixSocketBox, new XYConstraints(300, 44, 160, 25));
			if (screen.height > 300) {
				togglePanel.add(urlBox, new XYConstraints(300, 63, 160, 25));
				togglePanel.add(lostConnBox, new XYConstraints(300, 82, 160, 25));
			}
		}
		togglePanel.add(closeButton, new XYConstraints(2, 2, 50, 24));
		togglePanel.add(clearButton, new XYConstraints(60, 2, 50, 24));
		togglePanel.add(startStopButton, new XYConstraints(120, 2, 60, 24));
		togglePanel.add(rateLabel, new XYConstraints(204, 2, 80, 25));
		togglePanel.add(rateField, new XYConstraints(300, 2, 40, 22));
		if (screen.height > 300) {
			togglePanel.add(variableLabel, new XYConstraints(2, 110, 85, 25));
			togglePanel.add(variableField, new XYConstraints(144, 110, 153, 21));
		}
		// The log area takes the BorderLayout centre, so it receives whatever space the panel in
		// the north leaves.
		add(logArea, BorderLayout.CENTER);
	}

	/**
	 * Passes the field's text unchanged, including an empty string, to openVisuByName.
	 */
	void onVariableEntered(ActionEvent pEvent) {
		this.settings.openVisuByName(this.variableField.getText());
	}

	/**
	 * A blank or non-numeric entry makes new Integer throw NumberFormatException on the event
	 * thread, and the monitor timeout keeps its old value.
	 */
	void onRateEntered(ActionEvent pEvent) {
		this.settings.setMonitorTimeout(new Integer(this.rateField.getText()).intValue());
	}

	void onClear(ActionEvent pEvent) {
		this.logArea.setText("");
	}

	/**
	 * Lines that arrive while paused are lost, not buffered; pressing again only resumes logging
	 * of later lines.
	 */
	void onTogglePause(ActionEvent pEvent) {
		this.paused = !this.paused;
	}

	/**
	 * This and the following handlers read the checkbox's current state rather than the event, so
	 * the settings receive the value shown on screen.
	 */
	void onPaintTimeToggled(ItemEvent pEvent) {
		this.settings.setPaintTiming(this.paintTimeBox.getState());
	}

	void onUpdateTimeToggled(ItemEvent pEvent) {
		this.settings.setTimingEnabled(this.updateTimeBox.getState());
	}

	void onUpdateRequestToggled(ItemEvent pEvent) {
		this.settings.setDebugEnabled(this.updateRequestBox.getState());
	}

	void onWriteRequestToggled(ItemEvent pEvent) {
		this.settings.setWriteDebug(this.writeRequestBox.getState());
	}

	void onUpdateValuesToggled(ItemEvent pEvent) {
		this.settings.setVerboseEnabled(this.updateValuesBox.getState());
	}

	void onExceptionsToggled(ItemEvent pEvent) {

	}

	void onHttpHeaderToggled(ItemEvent pEvent) {
		this.settings.setHttpDebug(this.httpHeaderBox.getState());
	}

	void onFixSocketToggled(ItemEvent pEvent) {
		this.settings.setFixConnection(this.fixSocketBox.getState());
	}

	void onCurrentVarToggled(ItemEvent pEvent) {
		this.settings.setVisuSwitchEnabled(this.currentVarBox.getState());
	}

	void onUrlToggled(ItemEvent pEvent) {
		this.settings.setUseUrlConnection(this.urlBox.getState());
	}

	void onLostConnToggled(ItemEvent pEvent) {
		this.settings.setShowLostConnection(this.lostConnBox.getState());
	}

	void onAutoReloadToggled(ItemEvent pEvent) {

	}

	void onCookieToggled(ItemEvent pEvent) {
		// Cookie handling goes through the RenvaZa instance rather than the settings object.
		RenvaZa.getInstance().getCookieStore().setDebug(this.cookieBox.getState());
	}

	/**
	 * dispose hides the dialog and releases its native resources; values already written to the
	 * settings stay in effect.
	 */
	void onClose(ActionEvent pEvent) {
		dispose();
	}

	/**
	 * Rebuilds the whole text on every call by reading it and setting it again. The size check
	 * runs first and counts characters: once the text exceeds 40000, for example at 40001, it is
	 * emptied entirely and the new line is then added unless paused, so even a paused log can be
	 * wiped.
	 */
	public void appendLog(String pLogText) {
		// limit log length
		if(this.logArea.getText().length() > 40000) {
			this.logArea.setText("");
		}
		if(!this.paused) {
			this.logArea.setText(this.logArea.getText() + pLogText + "\n");
		}
	}
}
